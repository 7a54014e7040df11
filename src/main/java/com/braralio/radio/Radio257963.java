/*
 * Runs one radio screen: it shows a playlist in a RecyclerView, binds to AudioService for playback
 * and to AudioCacheService for cached files, and sends play, pause, stop and track commands to the
 * audio service as intents. The playlist comes from Radio257963_PlaylistManager when the track
 * resources can be expanded, or is built at once from resource arrays when they cannot. Results
 * from the playlist manager, the audio service and SetRingtoneService come back as local
 * broadcasts, handled by three inner receivers that onStart registers and onStop removes. The
 * shared state is the playlist field and the audioService reference. Most UI updates first check
 * with isPlayingPlaylist that the service holds a list matching this screen's list. A context menu
 * and a chain of permission requests start track info lookups, ringtone, notification and alarm
 * changes, sharing and cache downloads.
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
 * The activity is its own click listener for the transport buttons and its own row-click and row
 * context-menu listener, which is why refreshPlaylistAdapter passes this three times to the
 * PlaylistAdapter constructor.
 */
public class Radio257963 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable passes it
     * this activity and the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only by onToolbarSwatchReady, and only when its argument is not -1; it then becomes the
     * background of the music_controls layout.
     */
    private int toolbarColor;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257963_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Evaluates to "radio_event": "Radio" lower-cased, followed by "_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // Constants
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Keys for the saved-state Bundle. onSaveInstanceState writes each value under its key and
     * onCreate reads it back under the same key, so a key renamed on only one side loses that
     * value after recreation.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY =
            "StartProgressWhenActionReady";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Managed dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog. They
     * must differ, because showTrackInfo removes the progress dialog (3) and then shows the info
     * dialog (2).
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_STREAM_INFO = 3;

    /**
     * pendingPermissionRequest holds the sound code 1, 2 or 3 (ringtone, notification, alarm),
     * which also serves as the permission request code. pendingPermissionCode holds the playlist
     * index. Both are -1 when no request is open and are always reset together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionCode = -1;

    // Preferences
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and reused after that, so each message reuses one Toast
     * object instead of creating a new one.
     */
    private Toast toast = null;

    /**
     * -1 means not yet fetched. onCreate fills it from StationNames.getDefaultId, and the share
     * actions pass it to StationNames.getName for their fallback text.
     */
    int defaultColor = -1;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed; stopRefreshSpinner and startRefreshSpinner check it before touching the action
     * view.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    // Textviews
    private TextView currentTimeText;
    private TextView trackTitleText;
    /**
     * Mirrors the last text passed to setTrackTitle, even when no view was found. It is saved
     * across recreation and compared with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;

    // Server info task
    volatile String lastBadHtml;

    // Controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private View trackInfoView;
    /**
     * Both colours start from the same fixed value. applyToolbarColors replaces controlColor from
     * the toolbar theme or from its argument, and derives tintColor from it.
     */
    private int controlColor = -536870913;
    private int tintColor = -536870913;

    private LocalBroadcastManager broadcastManager;
    /**
     * audioService stays null until onServiceConnected delivers it and is dropped in onDestroy.
     * Every caller null-checks it, because playback requests can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean audioServiceBound = false;
    /**
     * Set when bindService is called, so onStart does not issue a second bind while one is in
     * flight; onStop resets it together with audioServiceBound.
     */
    private boolean audioServiceBinding = false;
    private boolean audioCacheBound;

    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. As initialised, only the share entry appears.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Read by onCreateOptionsMenu: true keeps the share action pinned to the toolbar, false
     * removes it.
     */
    private boolean shareVisible = true;

    /**
     * Flipped on every blinkTask tick, so the time text alternates between visible and invisible
     * while playback is paused.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Bound to the thread that creates the activity, so showTrackInfo and the asset fallback can
     * post their dialog work to the UI thread from a task callback.
     */
    private final Handler handler = new Handler();

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * pendingTrack is the track whose info is being fetched and is non-null while the progress
     * dialog is up. The trackInfo strings are the values onPrepareDialog puts into the info
     * dialog, and trackInfoScrollY is the scroll offset restored there.
     */
    AudioItem pendingTrack;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running info lookup (a StreamInfoTask, AssetInfoTask or RemoteInfoTask). It is kept so
     * that cancelling the progress dialog or onDestroy can cancel it, and is cleared when its
     * result reaches showTrackInfo.
     */
    TrackInfoTask pendingTask;

    /**
     * autoPlayTrack comes from the launch intent's "AutoPlayTrack" extra, with -1 meaning none. It
     * is used once, by whichever of refreshPlaylistAdapter and onServiceConnected first has both a
     * playlist and a service, and is then reset to -1.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * True from the moment showTrackInfo opens the info dialog until its OK button or a cancel
     * closes it; saved across recreation so the dialog and its scroll position come back.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the RecyclerView. A playlist-manager broadcast can replace it, and
     * onServiceConnected can swap it for the service's own matching instance, so other code must
     * not hold a stale copy.
     */
    private Playlist playlist;

    /**
     * Cancelled and cleared in onStop, so a sync pass never outlives the visible activity.
     */
    private Radio257963.CacheSyncTask cacheTask;

    /**
     * Whether the track resources must be expanded through the playlist manager. It decides the
     * refresh action, saving in onStop and reloading in onRestart, and is saved across recreation.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;

    /**
     * Assigned in onCreate without a null check; playTrack, onClick and the receivers call
     * recyclerView.getAdapter() directly, so they rely on onCreate having found the view.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheTask cacheLoader;

    /**
     * Starts setting a sound for one track. The request is recorded first, because the permission
     * callbacks need it later. If WRITE_EXTERNAL_STORAGE is missing, the method either shows a
     * rationale or asks directly, and returns with the request still pending for
     * onRequestPermissionsResult. If the permission is held, it maps the sound code to a
     * RingtoneManager type, calls setRingtone, and clears the request. A code other than 1, 2 or 3
     * matches no case and only clears the request.
     */
    private void requestSetRingtone(int soundType, int itemIndex) {
        pendingPermissionRequest = soundType;
        pendingPermissionCode = itemIndex;

        // Have we got permission to write to external storage?
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // No - do we need to explain why we need permission first?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Yes - show explanation and then request permission
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showPermissionRationale passes this listener for both the OK and
                                // the Cancel button, so the button code decides which path runs.
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The stored sound code is used as the permission request
                                        // code, which is how onRequestPermissionsResult knows
                                        // which sound type was meant.
                                        ActivityCompat.requestPermissions(Radio257963.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // A cancelled dialog (back key or touch outside) drops the request
                                // in the same way as the negative button.
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                            }
                        });
                // Both branches return without clearing the pending fields, because the rationale
                // listener or onRequestPermissionsResult still needs them.
                return;
            } else {
                // No explanation needed - request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        soundType);
                return;
            }
        }

        // Permission granted - set the sound
        switch (soundType) {
            // Menu codes differ from RingtoneManager constants: for example code 3 becomes
            // TYPE_ALARM (4) before setRingtone sees it.
            case 1:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Done with request - clear pending settings
        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Used instead of requestSetRingtone when canWriteSettings is false. The request is stored, a
     * rationale is shown, and OK opens the system screen that grants settings-write access.
     * onActivityResult, matching request code 50, then checks the permission again and replays the
     * stored request through requestSetRingtone.
     */
    private void requestWriteSettingsPermission(int soundType, int itemIndex) {
        pendingPermissionRequest = soundType;
        pendingPermissionCode = itemIndex;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                // Open the system screen that grants write settings access
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package name is written literally, so the settings screen
                                // opens on this app's entry only while the app's package is
                                // com.braralio.radio.
                                intent.setData(Uri.parse("package:com.braralio.radio"));
                                // The code 50 must match the check at the top of onActivityResult,
                                // otherwise the stored request is never replayed.
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The answer arrives later
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the
     * not-loaded case falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.braralio.radio.Radio257963.PlaylistManager.action.LOAD",
                null, this,
                Radio257963_PlaylistManager.class);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257963_playlist.json");
        // onCreate passes 86400000 (24 hours) or 0 when an info dialog or lookup was in progress;
        // onRestart passes 86400000.
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Result sink for every info lookup. It clears the pending task and track at once, then posts
     * the dialog work to the handler, so callers may run on any thread. The posted runnable closes
     * the progress dialog, builds the info strings and opens the info dialog, which
     * onPrepareDialog fills from those fields.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Done with track
        pendingTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Hide progress dialog
                    removeDialog(DIALOG_GETTING_STREAM_INFO);

                    String shoutcastInfo = "";

                    // ShoutcastInfo.empty() is compared by reference, so only that exact instance
                    // counts as no info. A different info object is treated as real data even if
                    // its fields are blank.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // Found shoutcast info
                        String crlf = System.getProperty("line.separator");

                        // With item title "Morning Mix" and song title "Song A", the dialog title
                        // becomes "Morning Mix", an empty line, then "Song A"; an empty song title
                        // leaves just "Morning Mix".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines joined with the platform line separator: online or
                        // offline (status not 0 means online), current and unique listeners, peak,
                        // maximum and bitrate.
                        shoutcastInfo = getString(info.status != 0
                                        ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + crlf
                                + getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners) + crlf
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + crlf
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + crlf
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        // No shoutcast info found
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are set to empty strings so onPrepareDialog hides
                    // those rows; only the description is taken from the item.
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll position is reset to 0 so a newly opened dialog starts at the
                    // top; a restored position only applies after recreation.
                    trackInfoScrollY = 0;

                    // Show trackInfo dialog
                    showingTrackInfo = true;
                    // A managed dialog is created once by onCreateDialog and refreshed by
                    // onPrepareDialog on every showDialog, so the fields set above must be
                    // assigned before this call.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    private boolean canWriteSettings() {
        // Write settings access only has to be granted on API 23 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        // Below API 23 no separate grant exists, so callers go straight to requestSetRingtone.
        return true;
    }

    /**
     * A device whose phone type is PHONE_TYPE_NONE has no telephony radio and counts as Wi-Fi
     * only. A missing TelephonyManager gives false. The result hides the ringtone menu entry and
     * blocks ringtone changes in setRingtone.
     */
    private boolean isWifiOnlyDevice() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telephonyService != null &&
                telephonyService.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Both buttons receive the same click listener, so each caller's listener must tell them apart
     * by button code; the cancel listener covers the back key and outside touches.
     */
    private void showPermissionRationale(String permissionRationale,
                                         DialogInterface.OnClickListener okListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        // Show dialog that explains why permission is needed
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(permissionRationale)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    } // showPermissionRationale

    /**
     * Null or empty messages show nothing.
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
     * Writes the mode to this screen's list and to the service's list, which can be separate
     * objects. It then stores the mode name under PLAYLIST_MODE, which getShuffleMode reads first,
     * so the choice survives restarts. The options menu passes null to skip the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's playlist may be null before any list was handed over; then only the local
        // list and the preference change.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Remember the mode
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously on the calling thread, so the next getShuffleMode
                // already sees the new value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same shape as setShuffleMode, but the service is updated through setRepeatMode, and the name
     * is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Remember the mode
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The enum name is stored, for example "ALL_TRACKS", so the value can be rebuilt
                // with RepeatMode.valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Registered in onStart and unregistered in onStop on the local broadcast manager for the two
     * results SetRingtoneService can send.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.braralio.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.braralio.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the five playlist-manager broadcasts. LOADED and EXPANDED adopt the manager's
     * current playlist, NOT_LOADED starts an expansion, and ERROR adjusts the refresh progress
     * view. Registered in onStart and removed in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.braralio.radio.Radio257963.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service list is replaced only when the service has no list or is already
                // playing this screen's list, so a list started from somewhere else keeps playing
                // untouched.
                boolean needReplace = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioService.getPlaylist().matches(playlist)) {
                        needReplace = true;
                    }
                }

                // The repeat mode is forced to OFF for every loaded list, while shuffle follows
                // the saved preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes its result through this static holder; null means there is
                // nothing to adopt and the screen keeps its current list.
                Playlist loadedPlaylist = Radio257963_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync runs first, so the current index and player state copied from the
                    // service are already on the list handed to the adapter; savePlaylist then
                    // writes that list back through the manager.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (needReplace) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After the swap the buttons and time are redrawn, and a paused service
                    // restarts the blink so the paused state stays visible.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.braralio.radio.Radio257963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file was usable, so the list is rebuilt from the resource arrays; the
                // reply comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.braralio.radio.Radio257963.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the LOADED branch without the savePlaylist call, because expandPlaylist
                // asked the manager to save after expanding.
                boolean needReplace = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioService.getPlaylist().matches(playlist)) {
                        needReplace = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio257963_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // The service's playerType is set to 3 whenever this screen hands it a list,
                    // here as in playTrack and onClick.
                    if (needReplace) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Collapses the refresh action view that expandPlaylist expanded, so the refresh
                // item shows again.
                startRefreshSpinner();
            } else if ("com.braralio.radio.Radio257963.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.braralio.radio.Radio257963.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is parsed with PlaylistStatus.valueOf, which throws
                // IllegalArgumentException for a name that is not a constant; a missing extra
                // skips the switch.
                String status = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // A failed expansion still collapses the progress view, so the refresh
                            // item is usable again.
                            startRefreshSpinner();
                            break;

                        case ERROR_SAVING:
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

    // Bring the newly loaded playlist in line with the playlist held by the audio service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless both the service and the new list exist; in that case the service
        // always ends up holding the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds this very object, only the player state is
                // copied.
                if (servicePlaylist != playlist) {
                    // A service list that does not match the new one belongs to other content; the
                    // method returns before setPlaylist, so the service keeps it.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the item the
                    // service is playing. Otherwise the item is looked up in the new list, first
                    // with indexOf and then by uri. Example: if the service list's index 2 no
                    // longer matches the playing item and that item's uri sits at 5 in the new
                    // list, the new list's index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !servicePlaylist.getItem(index).matches(
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the adapter draw the right playing or paused marker
                // without waiting for a broadcast.
                newPlaylist.playerState = audioService.getState();
            }
            // Hands the service the new list, so later matches checks compare against it.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Starts an expansion: an expander playlist is built from settings only, with no tracks added,
     * and published as the manager's current list before the service starts. The service gets the
     * ids of the four resource arrays, the file name and a request to save afterwards. The reply
     * is a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.braralio.radio.Radio257963.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio257963_PlaylistManager.class);
        // Folder, source, shuffle and owner match the non-expandable path in onCreate, so both
        // paths produce lists built with the same settings.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio257963/radio_playlist_974051_650123_257963";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // Published before startService, so the manager already holds the list when it handles
        // EXPAND.
        Radio257963_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257963_track_files);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257963_track_titles);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257963_track_descriptions);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257963_track_types);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257963_playlist.json");
        // Saving here is why the EXPANDED branch of the receiver does not call savePlaylist.
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Expands the refresh action view to show progress, or defers that through
        // startProgressWhenReady when the menu does not exist yet.
        stopRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and afterwards swaps the list into the existing
     * adapter. It then scrolls back to the row saved in LIST_INDEX. Once both a list and a service
     * exist, it handles a pending auto-play request.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is built once, because its listener and row layout never change; later calls
        // only swap the list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio257963));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to previous list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // LIST_INDEX is written by savePlaybackState in the activity's private preferences; with
        // no saved value the list scrolls to row 0.
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs a bound service, so without one the request waits for
        // onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }

        // The condition reads stopped, or paused on a different list, because && binds tighter
        // than ||. A service paused on this same list keeps its track; autoPlayTrack is cleared
        // even when nothing was started.
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    audioService.isPaused() && !samePlaylist) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            // autoPlayPending plays the first row under the same condition; it is cleared only
            // when this branch or the one above was reached.
            if (!autoPlayPending) {
                return;
            }
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    audioService.isPaused() && !samePlaylist) {
                playTrack(0);
            }
        }
        autoPlayPending = false;
    }

    /**
     * On connect the UI is redrawn and a paused player restarts the blink. The playlist is then
     * reconciled: an empty service receives this screen's list, and a matching service list
     * replaces the local one so both sides share one object. Last, any auto-play request is played
     * without the stopped or paused check that refreshPlaylistAdapter makes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder returned by the service is expected to be a ServiceBinder whose
            // serviceRef yields the AudioService.
            ServiceBinder b = (ServiceBinder)binder;
            audioService = (AudioService)b.serviceRef.get();
            audioServiceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            // With no list loaded yet, reconciliation and auto-play wait for the playlist manager
            // broadcast, which calls syncServicePlaylist.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // Adopting the service's instance makes index and state changes made by the
                    // service show directly in this screen's rows.
                    if (playlist.matches(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter may not exist yet; in that case it is created later from the
                        // adopted list.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }

                // Here the track plays even if the service is playing something else.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };

    /**
     * Once the cache service is bound, it is switched to the shared cache file and told to merge
     * this screen's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)b.serviceRef.get();
            audioCacheBound = true;
            // The calls run in this order: the cache file is switched to audio_cache.dat before
            // mergeAndDelete is given the Radio257963 file name.
            audioCacheService.changeCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio257963_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Dropping cacheLoader on disconnect keeps it from outliving the connection it came
            // from.
            audioCacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Builds the share text for a track. If the title is "Adventure Radio", with album "Ambient",
     * no artist and year "2011", the text is "Adventure Radio (Ambient, 2011)". A shareable uri is
     * appended after a space. With no title, only the uri is used. A null item gives an empty
     * string inside R.string.listening_to.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                listeningText = title;

                // Add album/artist/year if found, e.g. Adventure Radio (Ambient, Artist, 2011)
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only if at least one of album, artist or year is
                // non-empty. The present ones are joined with ", " in the order album, artist,
                // year.
                if (hasAlbum || hasArtist || hasYear) {
                    listeningText += " (";
                    if (hasAlbum) {
                        listeningText += album;
                        if (hasArtist) {
                            listeningText += ", " + artist;
                        }
                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    } else if (hasArtist) {
                        // Reached when the album is empty: with artist "Band" and year "1999" the
                        // parentheses hold "Band, 1999", and with only a year they hold just the
                        // year.
                        listeningText += artist;
                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningText += year;
                    }
                    listeningText += ")";
                }

                // Add the track's address if it should be shared
                if (item.hasShareableUri()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += item.uri;
                }
            } else {
                // Just display the URL
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }

        // listening_to takes one format argument, filled with the text built above or an empty
        // string.
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone is not being set on a Wi-Fi-only device. Each
     * failure shows its own long toast. When all pass, SetRingtoneService receives the item, its
     * folder and the RingtoneManager type, and its answer arrives at SetRingtoneReceiver.
     */
    private void setRingtone(int itemIndex, int soundType) {
        // Check external storage availability
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }

                if (audioItem != null) {
                    // Check for live stream
                    if (audioItem.type.isLiveStream()) {
                        // getSoundTypeName names the sound in the message, so soundType must
                        // already be a RingtoneManager type here.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Check for ringtone on WiFi device
                    if (isWifiOnlyDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        // Only ringtones are blocked on Wi-Fi-only devices; notification and alarm
                        // sounds still go through.
                        int stringId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service needs the playlist folder as well as the item.
                    Intent intent = new Intent(this,
                            SetRingtoneService.class);
                    intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.braralio.radio.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    // Unable to get selected AudioItem
                    int stringId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                }
            } else {
                // No Playlist
                int stringId = R.string.error_no_playlist;
                Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is not available
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only RingtoneManager types 1, 2 and 4 and throws IllegalArgumentException otherwise;
     * the menu code 3 for alarms must be mapped to TYPE_ALARM first.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        // Reached only for a type outside the three cases.
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    // Initialise activity
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up in this order: controls and listeners, the list view, restored transient state,
        // the auto-play extra, then the playlist (loaded through the manager, or built directly),
        // volume stream, ads, rotation and colours. The playlist step uses the restored flags, so
        // it must come after the restore.
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every receiver on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257963_activity_title);

        // Inflate controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub in audio_main is replaced by the radio_controls layout. NO_ID keeps whatever id
        // the inflated root declares instead of giving it the stub's inflated id.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get control references and set listeners
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        // The buttons are looked up only if not already cached, and null-checked, so a layout
        // without one of them still loads.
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

        // Set view references
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // use a linear layout manager
        recyclerView.setHasFixedSize(true);
        // Fixed size lets RecyclerView skip relayout when items change. layoutManager is also used
        // by savePlaybackState and refreshPlaylistAdapter for the scroll position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Retrieve default color
        if (defaultColor == -1) {
            defaultColor = StationNames.getDefaultId(this);
        }

        // Restore transient state, if necessary
        boolean tryPlaylistLoad = false;

        // Present only on recreation. A restored pendingTrack means a lookup was running, which
        // later forces an immediate playlist reload.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            // Parcelable, so an AudioItem can be stored whole in the Bundle.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrack != null) {
                tryPlaylistLoad = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The title is shown at once, so the bar is not blank until the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A progress request made before recreation survives until the new options menu can
            // apply it.
            startProgressWhenReady =
                    savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Check if we need to startup auto playback
        Intent intent = getIntent();
        // The extra is read only on a fresh launch; after recreation the same intent is returned
        // again, and reading it would restart the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every create, so only an explicit autoPlayTrack can start playback from here.
        autoPlayPending = false;

        // Load the playlist unless the playlist manager is already busy with it
        if (!Radio257963_PlaylistManager.isLoading(this)) {
            // Both the track type and track file arrays are needed to decide whether the list must
            // be built through the playlist manager.
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio257963_track_types,
                    R.array.Radio257963_track_files);
            // Expandable lists get a refresh action and are read from the saved file if it is
            // recent enough.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Only expand playlist if enough time has elapsed
                long maxAgeForDeletion = 86400000; // 24 hours in milliseconds
                // A max age of 0 is used while the info dialog is open or a lookup was running.
                // Example: rotating while the dialog is showing calls loadPlaylist(0); otherwise
                // the value is 86400000.
                if (showingTrackInfo) {
                    maxAgeForDeletion = 0;
                } else {
                    if (tryPlaylistLoad) {
                        maxAgeForDeletion = 0;
                    }
                }
                loadPlaylist(maxAgeForDeletion);
            } else {
                // Make playlist from local resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The non-expandable path builds the list from resources right away and does not
                // wait for a broadcast.
                expander.folder = "Radio257963/radio_playlist_974051_650123_257963";
                expander = expander.addTracks(this,
                        R.array.Radio257963_track_files,
                        R.array.Radio257963_track_titles,
                        R.array.Radio257963_track_descriptions,
                        R.array.Radio257963_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                // The adapter is refreshed straight after building, because no manager broadcast
                // follows on this path.
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh start; after
            // recreation the restored values are kept, and the outstanding broadcast delivers the
            // list.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio257963_track_types, R.array.Radio257963_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already under way shows progress again, deferred until the menu exists
            // if needed.
            if (Radio257963_PlaylistManager.isExpanding(this)) {
                stopRefreshSpinner();
            }
        }

        // Set audio volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get display rotation
        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, so displayRotation stays -1 in that case.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set control colours
        applyToolbarColors(-1);
    } // onCreate

    /**
     * Builds each managed dialog once. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Build track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent, since the dialog builder hosts the view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Both closing paths clear the flag, so onSaveInstanceState stops
                                // saving the dialog after it is gone.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            }

            // Shown while a lookup runs. Cancelling it cancels the task and drops the pending
            // track, so no result opens the info dialog afterwards.
            case DIALOG_GETTING_STREAM_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Nothing happens if the task already finished, because showTrackInfo
                        // removes the dialog itself.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;

                            // Removing the dialog instead of dismissing it makes the next
                            // showDialog build a new one.
                            removeDialog(DIALOG_GETTING_STREAM_INFO);
                        }
                    }
                });
                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    } // onCreateDialog

    /**
     * statusText is stored even when no view is found, so the text is saved and restored
     * regardless of layout.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        // The TextView is looked up again whenever the cache was cleared, which onStop and
        // playTrack do on purpose.
        if (trackTitleText == null) {
            trackTitleText = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    /**
     * Resets the progress bar and the time text to zero together.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Nothing happens unless both the timer and the time view exist. The view is forced visible
     * because the blink may have stopped on a hidden tick.
     */
    private void stopTimeBlink() {
        if (blinkTask != null && currentTimeText != null) {
            blinkTask.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the list's index, takes the row's item from the adapter, and sends the service a play
     * intent carrying that index. Without an adapter item or a bound service, only the index moves
     * and nothing plays.
     */
    private void playTrack(int index) {
        // Activate track
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Get adapter
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so playback needs refreshPlaylistAdapter to have run
        // with this list.
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(index);
        }

        if (audioItem != null && audioService != null) {
            // Update audio service playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            // Start playing the selected track
            audioService.setAutoPlay(false);
            // The action string comes from the service instance, and the intent targets that
            // instance's class.
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Reset title so that it is refreshed
            trackTitleText = null;

            // If the service is not bound yet, the same intent is used to bind, and
            // onServiceConnected redraws the UI; otherwise the UI is redrawn now.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Play resends the current index, pause and stop send service actions, previous and next go
     * through the service only when it plays this list, and the shuffle indicator toggles between
     * the two modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int trackIndex;
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent startIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // With no playlist the service is asked for index 0.
                    trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", trackIndex);
                    // PLAYER_TYPE 3 matches the playerType value this screen writes on the service
                    // everywhere.
                    startIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
                    startService(startIntent);

                    // Update event stats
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
                // isPlayingPlaylist is also false when the service is unbound, so this branch only
                // moves the local index and redraws the rows.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        // MANUAL tells the playlist the move came from the user.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The current mode is read from the preference first, and setShuffleMode saves the
                // new one, so repeated taps alternate between SHUFFLE and SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Change indicator to shuffle is on state
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    // Change indicator to shuffle is off state
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        // Change indicator to repeat one track state
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // Change indicator to repeat all tracks state
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        // Change indicator to repeat off state
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Keys in the activity-private preferences written by savePlaybackState; LIST_INDEX is read
     * back by refreshPlaylistAdapter.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    // Start activity
    @Override
    protected void onStart() {
        // Activity is becoming visible
        super.onStart();

        // Get preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while bound or while a bind is pending. BIND_AUTO_CREATE creates the
        // service if needed, and the rest happens in onServiceConnected.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent startIntent = new Intent("com.braralio.radio.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound beside the audio service; cacheServiceConnection takes it
        // from there.
        if (!audioCacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for audio service states
        if (audioServiceReceiver == null) {
            // Each receiver is registered only while its field is null; onStop unregisters it and
            // nulls the field, so every start registers exactly once. These are local broadcasts,
            // so only senders in this process reach them.
            IntentFilter filter = new IntentFilter("com.braralio.radio.broadcast.STATE_CHANGED");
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

        // Register for ringtone results
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.braralio.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.braralio.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register for playlist changes
        if (playlistManagerReceiver == null) {
            // Lists all five playlist-manager actions that PlaylistManagerReceiver handles.
            IntentFilter filter = new IntentFilter(
                    "com.braralio.radio.Radio257963.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.braralio.radio.Radio257963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.braralio.radio.Radio257963.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.braralio.radio.Radio257963.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.braralio.radio.Radio257963.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes at once when the service is still bound from earlier; otherwise it does
        // nothing, since audioService is null.
        updatePlaybackUi();
    } // onStart

    /**
     * Supplies audio_main, which onCreate expects to hold the music_controls stub, the recycler
     * and the ad layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The result code is not consulted. The grant is read again with canWriteSettings, and a
     * stored request is replayed through requestSetRingtone, which may then ask for storage
     * permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // A denied grant clears the stored request, so no ringtone change is left waiting.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 &&
                        pendingPermissionCode != -1) {
                    requestSetRingtone(pendingPermissionRequest, pendingPermissionCode);
                }
            } else {
                // Done with permission request - clear intents
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound codes stored by requestSetRingtone. Each is mapped to its
     * RingtoneManager type and applied to the stored index, but only if the first result is a
     * grant. An empty results array, which an interrupted request produces, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Only the first result is checked, since a single permission is requested.
                if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                // Other request codes belong to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Clear permission request
        pendingPermissionRequest = -1;
        // The stored request is cleared whatever the outcome, so a later result cannot reuse it.
        pendingPermissionCode = -1;
    }

    // Pause activity
    @Override
    protected void onPause() {
        // The scroll position and player state are saved on every pause, so a later
        // refreshPlaylistAdapter can scroll back.
        super.onPause();

        // Save playlist state
        savePlaybackState();

        retainingInstance = false;
    }

    // Resume activity
    @Override
    protected void onResume() {
        // Activity is becoming visible
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are reloaded: an EXPANDED status expands again, and a SAVED status
        // loads the file with a 24-hour age limit. Any other status leaves the list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            // The status is read from the manager, not from this activity's fields, so it reflects
            // work that finished while the activity was stopped.
            PlaylistStatus status = Radio257963_PlaylistManager.readStatus(this);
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        // Call through to superclass
        return super.onRetainCustomNonConfigurationInstance();
    } // onRetainCustomNonConfigurationInstance

    /**
     * A toolbarColor of -1 means no swatch colour, and the controls background keeps its current
     * colour. controlColor is passed on as given, and applyToolbarColors treats -1 as a request to
     * use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int controlColor) {
        // Only a real colour replaces the stored toolbar colour and repaints the controls strip.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        // Set control colours
        applyToolbarColors(controlColor);
    } // onToolbarSwatchReady

    // Stop activity
    @Override
    protected void onStop() {
        // Undoes onStart: saves the list if needed, cancels the sync task, unbinds both services,
        // unregisters the three receivers, drops cached views and collapses the progress view.
        super.onStop();

        // Skipped while a save is already running, so two SAVE requests do not overlap.
        if (playlistExpandable && !Radio257963_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancel cache sync task, if any
        if (cacheTask != null) {
            // cancel(true) also interrupts the worker thread if it is running.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind audio service
        if (audioServiceBound) {
            // unbindService throws IllegalArgumentException for a connection that is not bound, so
            // it is called only while the flag is set.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        // The cache service reference is dropped here, while audioService is kept until onDestroy.
        if (audioCacheBound) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheService = null;
        }

        // Unregister audio service receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister set ringtone receiver
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister playlist manager receiver
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear view references
        trackTitleText = null;
        // Clearing the cached views makes the next lookups find the views again after a restart.
        seekBar = null;

        // Collapses any expanded progress view, so it is not left showing while the activity is
        // stopped.
        startRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy: a lookup still running is cancelled, so its result cannot
        // touch a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        if (blinkTask != null) {
            blinkTask.stop();
        }
        // Dropping the reference keeps the destroyed activity from calling into the service.
        audioService = null;
        super.onDestroy();
    }

    /**
     * A controlColor of -1 takes the title text colour from the toolbar theme attribute. If no
     * theme is set, the previous value stays. The colour is applied to the play, pause and stop
     * images with SRC_IN, which recolours each icon while keeping its alpha, and to the title and
     * time texts.
     */
    private void applyToolbarColors(int controlColor) {
        // Check for custom color
        if (controlColor == -1) {
            // Resolves the toolbar_theme attribute; 0 means the theme defines none.
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                controlColor = ThemeUtils.getTitleTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
                this.controlColor = controlColor;
            }
        } else {
            this.controlColor = controlColor;
        }

        // Set tint color
        tintColor = this.controlColor;
        // The tint colour is derived from the chosen control colour through the same theme, and
        // without a theme it equals the control colour.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.obtainStyle(this, toolbarTheme),
                    this.controlColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // The images are looked up by id each time, without the cached button fields.
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);

        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    } // applyToolbarColors

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, so only real rows start playback.
        if (position < 0) {
            return;
        }

        // Same path as a context-menu play.
        playTrack(position);

        // Update event tracking
        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    } // onItemClick

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
        // the item id carries the row position, which onContextItemSelected decodes.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The info entry is added only when the row has an item; otherwise the menu gets a
                // generic header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is also hidden on Wi-Fi-only devices, matching the check in
            // setRingtone.
            if (ringtoneMenuEnabled && !isWifiOnlyDevice()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no row position, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info takes no permission path, so it is handled before the switch.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrack = audioItem;
                    // pendingTrack must be set before showDialog, because onPrepareDialog reads it
                    // for this id and starts the lookup.
                    showDialog(DIALOG_GETTING_STREAM_INFO);
                }
            }
            return true;
        }

        // A case that breaks still reaches the final return true, so a disabled or failed entry is
        // reported as handled; only group ids outside the listed cases go to the superclass.
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // With settings-write access the sound is set straight away (after the storage
                    // check); without it the system settings screen is offered first.
                    if (canWriteSettings()) {
                        requestSetRingtone(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String listeningText = buildListeningText(audioItem);
                            // The station name fills in when the built text is empty.
                            String shareText = listeningText.length() == 0
                                    ? getString(R.string.listening_to,
                                    StationNames.getName(this, defaultColor))
                                    : listeningText;
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntents that differ only in extras count as the same, so sharing
                        // a code would reuse an earlier one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.braralio.radio.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio257963_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.braralio.radio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio257963_PlaylistManager.createLoadIntent(this,
                                "Radio257963_playlist.json");
                        playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // The cache service fires this PendingIntent to start playback at the
                        // chosen index once the download is ready.
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // carries the same request as extras.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, service);
                        } else {
                            Intent downloadIntent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.braralio.radio.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.braralio.radio.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }

                        // Update event stats
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            case 12:
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.type.isLiveStream()) {
                        // With the service bound the download is queued; otherwise a DOWNLOAD
                        // intent without auto-play is sent.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.braralio.radio.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    // Cancelling needs the bound cache service; without it the case just breaks.
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                // Codes 14 and 15 both play the row.
                playTrack(itemId);

                // Update event stats
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    // Pause and stop act only on the track the service is playing from this list,
                    // so another row cannot pause a different track.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                    return true;
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                    return true;
                }
                break;

            case 18:
                // Reset cached track
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the playing track the player is reset before the cached progress is
                    // zeroed; other rows only have their progress zeroed, which needs the cache
                    // service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    // Returns early when an adapter exists; otherwise the final return true still
                    // reports the item as handled.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                // Delete cached track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent is
                            // sent.
                            audioCacheService.deleteCache(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.braralio.radio.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached by the cases that break.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout used in onCreate.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Initialise activity menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Pins share to the toolbar with its icon or removes it, and keeps or removes refresh
        // depending on needRefreshAction. A progress request made before the menu existed is
        // applied through stopRefreshSpinner once the item is found.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Check if sharing is disabled
        if (shareVisible) {
            // Force share item to show as an action
            MenuItem item = menu.findItem(R.id.share);

            // findItem returns null when the menu resource has no share item, so the item is only
            // changed when present.
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove share item
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is set only here, so spinner calls made before this point are deferred
        // through startProgressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Check if refresh action is waiting for menu item
            if (startProgressWhenReady) {
                // Applies the deferred progress request now that the item exists.
                stopRefreshSpinner();
            }
        } else {
            // Keep track of wether refresh is disabled
            refreshMenuItem = null;

            // Remove refresh item
            menu.removeItem(R.id.refresh);
        }

        // Let super class override visibility of menu items
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Options menu has been created
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // Options menu item has been selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share text comes from the service when it is active, otherwise from the current list
        // item, and falls back to the station name. Refresh saves the scroll state before
        // expanding. The shuffle items leave handled false, so they also reach the superclass.
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        String activityTitle;
        int itemId = item.getItemId();

        if (itemId == R.id.share) {
            String shareText = "";

            // isActive decides the source: an active service supplies the live now-playing text,
            // which may differ from the list item.
            if (audioService != null && audioService.isActive()) {
                String title = audioService.getNowPlayingText();
                // The no_track placeholder is not shared. Example: now-playing "Song A" with a
                // shareable uri U gives the listening_to text for "Song A", a space, then U.
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }

                // Add the track's address if it should be shared
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
            } else if (playlist != null) {
                // -1 means no current row, leaving the text empty for the fallback below.
                int currentTrack = playlist.getCurrentIndex();
                if (currentTrack != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildListeningText(audioItem);
                }
            }

            // The same fallback as the context-menu share.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
            }

            // Intent to share the track
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);

            // Share
            startActivity(intent);

            handled = true;
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved first, so refreshPlaylistAdapter scrolls back after the
            // expanded list arrives.
            savePlaybackState();
            expandPlaylist();

            // Update event stats
            getEventName();
            activityTitle = getActivityTitleForAnalytics();

            handled = true;
        }  else if (itemId == R.id.goto_current_track) {
            // Scroll to list index that is currently playing (if any)
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

            // null skips the toast that the indicator button shows.
            setShuffleMode(shuffleMode, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

            setShuffleMode(shuffleMode, null);
        } else if (itemId == R.id.repeat_mode_off) {
            // Repeat changes need a playlist; without one the item falls through to the
            // superclass.
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;

                setRepeatMode(repeatMode, null);

                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                setRepeatMode(repeatMode, null);

                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;

                setRepeatMode(repeatMode, null);

                handled = true;
            }
        }

        // Unhandled items go to the superclass, which returns false when it does not handle them
        // either.
        if (!handled) {
            // Pass menu item on toi super class
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Call through to superclass
        super.onRestoreInstanceState(savedInstanceState);
    } // onRestoreInstanceState

    // Save activity
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Call through to superclass (required!)
        super.onSaveInstanceState(savedInstanceState);

        // Save track whose info is being fetched
        if (pendingTrack != null) {
            // Saved only while a lookup is pending; onCreate takes its presence as a reason to
            // reload the playlist immediately.
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrack);
        }

        // Save track info dialog state
        savedInstanceState.putString(LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is saved and onCreate uses 0.
        if (showingTrackInfo) {
            // Save track info dialog scroll position
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The field is updated as well, so a later onPrepareDialog in this instance
                    // also restores it.
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        // Restored in onCreate through setTrackTitle.
        savedInstanceState.putString(STATUS_TEXT, statusText);
    } // onSaveInstanceState

    /**
     * Keys used by onSaveInstanceState and onCreate, like the constants near the top.
     */
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * True only for a non-null uri that differs from lastBadHtml. Example: with lastBadHtml null,
     * any non-null uri gives true; a null uri always gives false.
     */
    private boolean isNewHtml(String xml) {
        if (xml != null) {
            if (!xml.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, each section is filled, or hidden when empty. For the progress
        // dialog, the lookup for pendingTrack starts here.
        super.onPrepareDialog(id, dialog);

        // Skipped unless the dialog is meant to show and its view exists.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // Track title
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text instead of a blank
                    // line.
                    if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View trackHeading = trackInfoView.findViewById(R.id.artist_heading);
                View trackLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section hides its heading, divider and text together when its value is null
                // or empty, so no empty heading is left behind.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackLine != null) {
                        trackLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.GONE);
                    }
                    if (trackLine != null) {
                        trackLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Album
                trackHeading = trackInfoView.findViewById(R.id.album_heading);
                trackLine = trackInfoView.findViewById(R.id.album_line);
                TextView trackInfoText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackLine != null) {
                        trackLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoAlbum);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.GONE);
                    }
                    if (trackLine != null) {
                        trackLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                // Year
                trackHeading = trackInfoView.findViewById(R.id.year_heading);
                trackLine = trackInfoView.findViewById(R.id.year_line);
                trackInfoText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackLine != null) {
                        trackLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoYear);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.GONE);
                    }
                    if (trackLine != null) {
                        trackLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                // Shoutcast info
                trackHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                trackLine = trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // showTrackInfo leaves this string empty when no server info was found, which
                // hides the section.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackLine != null) {
                        trackLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoShoutcast);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.GONE);
                    }
                    if (trackLine != null) {
                        trackLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                // Description
                trackHeading = trackInfoView.findViewById(R.id.description_heading);
                trackLine = trackInfoView.findViewById(R.id.description_line);
                trackInfoText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackLine != null) {
                        trackLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoDescription);
                        trackInfoText.setVisibility(View.VISIBLE);

                        // Restore previous scroll position
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is restored only when a description exists, because that
                        // branch is the only one that looks up the scroll view.
                        if (scrollView != null) {
                            // Posted so it runs after layout; before layout the content has no
                            // height, and scrollTo would have no effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                } else {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.GONE);
                    }
                    if (trackLine != null) {
                        trackLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_STREAM_INFO) {
            // Chooses a lookup by track kind: live streams query the stream unless their uri
            // equals lastBadHtml, asset tracks are read from the APK, and everything else is
            // fetched remotely. Each task is stored in pendingTask so the dialog's cancel can stop
            // it.
            final AudioItem item = pendingTrack;
            if (item != null) {
                // Live streams skip the file-based lookups.
                if (item.type.isLiveStream()) {
                    // A uri equal to lastBadHtml shows the dialog at once with empty server info
                    // instead of querying again.
                    if (isNewHtml(item.uri)) {
                        pendingTrack = item;
                        StreamInfoTask.ResultListener listener = new Radio257963StreamInfoListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        // execute on an AsyncTask runs on its serial background executor; the
                        // listener later calls back into this activity with the result.
                        task.execute(item.uri);
                        return;
                    }
                    // empty() is the same instance that showTrackInfo tests for, so the dialog
                    // shows no server section.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                // Set again for the file-based paths, so a recreation during the lookup saves the
                // track.
                pendingTrack = item;

                // The result listener is shared by the asset and remote tasks. The title and the
                // description always come from the item.
                TrackInfoCallback listener = new Radio257963TrackInfoCallback(this, item);

                // Asset tracks are opened from the APK assets, relative to the playlist folder.
                // While the playlist is still loading, the uri is used alone.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;

                    // Open asset
                    try {
                        String fragment = item.uri;
                        String assetFolder = (playlist != null) ? playlist.folder : null;
                        // Example: folder "F" and uri "t.mp3" give "F/t.mp3"; a null or empty
                        // folder leaves "t.mp3".
                        String assetPath = (assetFolder != null && !"".equals(assetFolder))
                                ? assetFolder + "/" + fragment : fragment;

                        // openFd throws an IOException when the asset is missing or cannot be
                        // opened as a descriptor, and the catch below handles both.
                        AssetFileDescriptor fd = getAssets().openFd(assetPath);
                        task.execute(fd);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The pending state is cleared before posting the fallback, so a saved
                        // state does not restart a lookup that already failed.
                        pendingTask = null;
                        pendingTrack = null;

                        // Could not open asset
                        if (handler != null) {
                            // Could not get track information - use default values
                            handler.post(new Radio257963TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }

                // Get remote file
                RemoteInfoTask task = new RemoteInfoTask(listener);
                // Reached for non-asset files and for the case where the item is not an asset.
                pendingTask = task;
                task.execute(item.uri);
                return;
            }

            // With no pending track there is nothing to fetch. The removal and the failure toast
            // are posted, so they run after the current show finishes.
            if (handler != null) {
                // Reached when onPrepareDialog runs without a pending track, for example after a
                // cancel.
                handler.post(new Radio257963TrackInfoErrorToast(this));
            }
        }
    }

    /**
     * When the menu item does not exist yet, the request is remembered in startProgressWhenReady,
     * and onCreateOptionsMenu applies it later.
     */
    private void stopRefreshSpinner() {
        // Hide refresh menu icon and make progress spinner show
        // without refresh item
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Set only in this deferred case and cleared once the item is expanded.
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred flag, so a menu created later does not show progress that has
     * already ended.
     */
    private void startRefreshSpinner() {
        // Show refresh menu icon and make progress spinner show
        // with refresh item instead
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even when there is no menu item.
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service is playing this screen's list. The title is fetched only
     * when the cached view is null, so a title set by a broadcast is not overwritten. A position
     * of -1 shows "0:00". While playing, progressUpdater is scheduled one second ahead.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                // Get the state of the audio service
                if (trackTitleText == null) {
                    // The cache is null after playTrack and onStop, which forces the refresh here.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Update current time
                int mSec = audioService.getPosition();
                // -1 from getPosition means no position, shown as "0:00".
                if (mSec != -1) {
                    setCurrentTime(TimeFormatter.format(mSec));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeText != null) {
                        // Posted on the time view, so the update runs on the UI thread one second
                        // later and then re-posts itself while playing continues.
                        currentTimeText.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Started when playback pauses and stopped for Preparing, Playing, Stopped and in onDestroy.
     * Each tick shows or hides the time text according to timeBlinkVisible and then flips it, so
     * successive ticks alternate.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                // Skipped while the time view is not found, so the flag only flips when there is
                // something to blink.
                currentTimeText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Hands the current list to the manager through its static holder and starts a SAVE; the
     * manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.braralio.radio.Radio257963.PlaylistManager.action.SAVE",
                null, this,
                Radio257963_PlaylistManager.class);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257963_playlist.json");

        Playlist audioPlaylist = playlist;
        // Set before startService, so the list is already there when the manager handles SAVE.
        Radio257963_PlaylistManager.setCurrentPlaylist(audioPlaylist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row and, when a list exists, its player state name and
     * current index in the activity-private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int currentTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list; row 0 is saved
            // instead.
            if (currentTrack == -1) {
                currentTrack = 0;
            }

            // Get preferences
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // Save current list index
                    editor.putInt(LIST_INDEX, currentTrack);

                    // Save player settings
                    if (playlist != null) {
                        // Stored by enum name, for example "Paused".
                        editor.putString(PLAYER_STATE,
                                playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    } // savePlaybackState

    /**
     * Means only that the service holds a list matching this one, whatever its play state; false
     * when either side is missing.
     */
    private boolean isPlayingPlaylist() {
        if (playlist != null && audioService != null) {
            return playlist.matches(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * Precedence: the saved preference, then this screen's list, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Prefer the remembered mode
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String savedMode = preferences.getString("PLAYLIST_MODE", null);
            if (savedMode != null) {
                // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
                // constant.
                shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
            }
        }

        // Only reached when no preference has been saved yet.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * A named preferences file holds the shuffle and repeat modes, separate from the
     * activity-private file used by savePlaybackState.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.braralio.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Refreshes the seek bar and time once a second and re-posts itself only while the service is
     * still playing, so the loop ends when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int mSec = audioService.getPosition();
                    // -1 means no position: the time shows "0:00" and the bar receives the raw
                    // value.
                    if (mSec != -1) {
                        seekBar.setProgress(mSec);
                        setCurrentTime(TimeFormatter.format(mSec));
                    } else {
                        seekBar.setProgress(mSec);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Re-posting on the view that was used keeps the next tick on the UI
                        // thread.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int mSec = audioService.getPosition();
                    if (mSec != -1) {
                        setCurrentTime(TimeFormatter.format(mSec));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeText.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Shows pause while playing and play otherwise, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The flag is also cleared when the service is not playing this list, so this screen never
        // shows pause for another screen's track.
        playing &= isPlayingPlaylist();

        // Update play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // GONE rather than INVISIBLE lets the visible button take the freed space.
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Update pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ignores every broadcast while the service is not playing this screen's list. STATE_CHANGED
     * drives buttons, blink and time, POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED and
     * ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another list must not change this screen's controls.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.braralio.radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.braralio.radio.extra.STATE");
                intent.getIntExtra("com.braralio.radio.extra.PLAYER_TYPE", 0);
                // The state string is turned back into the service's enum by name.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        // Show track title if service was killed and restarted
                        if (audioService != null) {
                            // The title is read from the service, since it may have restarted
                            // without sending a text change.
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        // Reset current time
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // The title is blanked unless it already shows no_track, which keeps that
                    // placeholder in place.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // The time stays frozen and blinks to show the paused state.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows, so the playing marker follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.braralio.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra is read as 0.
                    int mSec = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(mSec);
                    setCurrentTime(TimeFormatter.format(mSec));
                } else {
                    int mSec = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(mSec));
                }
            } else if ("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Get the current track
                String newTitle = intent.getStringExtra("com.braralio.radio.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. Other text is replaced by an empty title when the
                // service has stopped and the title is not already no_track.
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else {
                    // Blank out the header if the service was stopped
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        // Stops a late text broadcast from bringing back a title after Stopped
                        // blanked it.
                        newTitle = "";
                    }
                }

                setTrackTitle(newTitle);
            } else if ("com.braralio.radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.braralio.radio.broadcast.ERROR".equals(action)) {
                // Get error message
                String error = intent.getStringExtra("com.braralio.radio.extra.ERROR_MESSAGE");
                // The error text replaces the title.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * null means not registered. onStart registers a receiver only when its field is null, and
     * onStop unregisters and nulls it.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Walks the playlist on a background thread, bringing each cache record in line with the files
     * on disk and with what the service is playing, and reports whether anything changed.
     * onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Must be set before execute, because doInBackground dereferences it at once.
         */
        Radio257963 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            // Becomes true when any record changes, which is the only case where the list is
            // redrawn.
            boolean setAdapter = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Resolve caching settings
                boolean cacheAll = CacheSettings.isCacheEnabled();
                boolean settingLargeOnly = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingPlaylistIsShowing =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    // When this list is not the one playing, a placeholder item is compared with
                    // each row in place of the service's current item.
                    AudioItem currentPlayingTrack = (playingPlaylistIsShowing)
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    // Update audio item state
                    int trackCount = activity.playlist.size();
                    // The cancel check runs before each item, so onStop can end a long pass
                    // between items.
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileUri = item.uri;
                            boolean isCurrentPlayingTrack =
                                    item.matches(currentPlayingTrack);

                            if (activity.audioCacheService.containsItem(fileUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileUri);
                                // A downloaded record whose file is gone is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    // Item is downloaded
                                    boolean fileExists = (cacheAll &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(
                                                    activity.audioCacheService.getFilePath(cacheItem.fileName))
                                                    .exists());

                                    // Example: with caching on and a fileName whose path does not
                                    // exist, the flag is cleared and the rows are redrawn.
                                    if (!fileExists) {
                                        // Item should no longer be downloaded
                                        activity.audioCacheService.setDownloaded(fileUri, false);
                                        setAdapter = true;
                                    }
                                } else {
                                    // Item is not marked as downloaded
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // A record left in DOWNLOADED without the flag is fixed
                                        // whichever way the file check goes: set downloaded when
                                        // the file exists, reset to NONE otherwise.
                                        boolean fileExists = (cacheAll &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(
                                                        activity.audioCacheService.getFilePath(cacheItem.fileName))
                                                        .exists());

                                        if (fileExists) {
                                            // Fix state
                                            activity.audioCacheService.setDownloaded(fileUri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(
                                                    fileUri, CacheItem.CacheState.NONE);
                                        }
                                        setAdapter = true;
                                    }
                                }

                                // Check if queued / playing / streaming track has not changed
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are re-queued only when auto-download is on and the
                                // item is cacheable and not a live stream.
                                if (settingLargeOnly &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A record still marked playing or streaming that is no longer
                                    // the service's current item is marked STOPPED.
                                    if (!playingPlaylistIsShowing || !isCurrentPlayingTrack) {
                                        // Item is no longer playing
                                        activity.audioCacheService.setStatus(
                                                fileUri, CacheItem.CacheState.STOPPED);
                                        setAdapter = true;
                                    }
                                }
                            }

                            // Update currently playing/paused/streaming state
                            if (playingPlaylistIsShowing && isCurrentPlayingTrack) {
                                // Only the current item of the playing list is marked: streaming
                                // or playing while active, paused when paused.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                                fileUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                fileUri, CacheItem.CacheState.PLAYING);
                                    }
                                    setAdapter = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(
                                            fileUri, CacheItem.CacheState.PAUSED);
                                    setAdapter = true;
                                }
                            }
                        }
                    }
                } else {
                    // Check if cache setting has changed
                    int trackCount = activity.playlist.size();
                    // Without a service only the file consistency checks run, since no item can be
                    // playing.
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileUri = item.uri;

                            if (activity.audioCacheService.containsItem(fileUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileUri);
                                if (cacheItem.downloaded) {
                                    // Item is downloaded
                                    boolean fileExists = (cacheAll &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(
                                                    activity.audioCacheService.getFilePath(cacheItem.fileName))
                                                    .exists());

                                    if (!fileExists) {
                                        // Item should no longer be downloaded
                                        activity.audioCacheService.setDownloaded(fileUri, false);
                                        setAdapter = true;
                                    }
                                } else {
                                    // Item is not marked as downloaded
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = (cacheAll &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(
                                                        activity.audioCacheService.getFilePath(cacheItem.fileName))
                                                        .exists());

                                        if (fileExists) {
                                            // Fix state
                                            activity.audioCacheService.setDownloaded(fileUri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(
                                                    fileUri, CacheItem.CacheState.NONE);
                                        }
                                        setAdapter = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Delivered to onPostExecute on the UI thread.
            return setAdapter;
        }

        @Override
        protected void onPostExecute(Boolean setAdapter) {
            // A cancelled task does not touch the views, since onStop may already have cleared
            // them.
            if (!isCancelled()) {
                // Update playlist item cache state
                if (setAdapter && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
