/*
 * An Android screen that lists a radio playlist, plays it through a bound AudioService and keeps
 * per-track cache state in a bound AudioCacheService. The playlist is either built at once from
 * resource arrays, or loaded and expanded by the Radio257832_PlaylistManager service, which
 * answers through local broadcasts handled by PlaylistManagerReceiver. Both services are bound in
 * onStart and released in onStop, and their connections hand the playlist across, so most methods
 * check for a null service or playlist first. AudioServiceReceiver keeps the play, pause, title
 * and time controls in step with the player. Row context menus drive ringtone setting through a
 * write-settings, then storage, permission chain, and drive sharing, downloads and a track info
 * dialog that survives recreation through the instance state bundle.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the adapter's row-click and
 * context-menu callback, so taps on rows and on controls both end up in playTrack or in the
 * service's play, pause and stop actions.
 */
public class Radio257832 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabledFlag = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set only by cacheServiceConnection and cleared in onStop, so it is null whenever the cache
     * service is not bound; callers then fall back to sending command intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * The toolbar refresh item whose expanded action view serves as the progress spinner; null
     * until onCreateOptionsMenu finds it, and null again when the refresh action is not wanted.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when progress was requested before the menu existed; onCreateOptionsMenu starts the
     * spinner once the item is found. Saved in instance state so a rotation during expansion keeps
     * the spinner.
     */
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and carried
     * through instance state.
     */
    private boolean refreshActionNeeded;

    private CacheTask playlistLoader;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * Stays -1 until onCreate replaces it with the default station id; the station name from it is
     * the share text fallback.
     */
    int sourceId = -1;

    // Playlist properties
    private Playlist playlist;
    /**
     * True when the track resources need expanding by the playlist manager; it decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    // AudioService properties
    private AudioService audioService;
    /**
     * serviceBound is set by the connection callback; bindingInProgress is set when bindService is
     * called, so onStart does not bind twice while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    private PlayerType playerType = PlayerType.STREAM;

    private boolean blinkOn = false;

    private CacheSyncTask cacheTask;

    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, saved in
     * instance state and compared with the no_track string before a stopped title is cleared.
     */
    private String statusText;

    /**
     * Toolbar background colour taken from the swatch callback and applied to the music controls
     * strip.
     */
    private int toolbarColor;
    private int themeColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Group ids for row context menu entries; the entry's item id carries the track position.
     * Groups 1 to 4 are handled in the outer switch of onContextItemSelected, group 6 shows track
     * info, and the rest in its inner switch.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_OFFLINE = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_AUTODOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_DELETE_CACHE = 19;

    /**
     * Keys in the activity's own preferences, written by savePlaybackState next to the first
     * visible list row.
     */
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";

    /**
     * Actions sent to Radio257832_PlaylistManager; the playlist itself travels through the
     * manager's static current playlist, not in the intent.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.braralio.radio.Radio257832.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "com.braralio.radio.Radio257832.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = "com.braralio.radio.Radio257832.PlaylistManager.action.EXPAND";

    /**
     * Asset folder given to built playlists; asset tracks are opened as folder plus "/" plus the
     * item URI when track info is read.
     */
    private static final String PLAYLIST_FOLDER = "Radio257832/radio_playlist_974051_650123_257832";

    /**
     * Bundle keys for onSaveInstanceState and the restore block in onCreate.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Vertical scroll of the track info dialog, read from the live view when state is saved and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    private Toast toast = null;

    /**
     * Managed dialog ids for showDialog; the progress dialog starts the info fetch in
     * onPrepareDialog and the info dialog displays the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Texts shown by the track info dialog, filled by fillTrackInfo and saved and restored, so a
     * recreated dialog shows them without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null only while a fetch is pending or queued, and
     * saved as a parcelable so onCreate can treat the fetch as still pending after recreation.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml with a live stream's URI; a match makes onPrepareDialog skip the
     * stream info fetch and show empty info. volatile so a value written on another thread is seen
     * here.
     */
    volatile String lastBadHtml;

    /**
     * Storage permission request codes; each one also picks the ringtone type in
     * setAsSoundWithPermission and onRequestPermissionsResult. The write-settings code comes back
     * through onActivityResult instead.
     */
    private static final int REQUEST_WRITE_STORAGE_PERMISSION_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_STORAGE_PERMISSION_FOR_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Request in flight across permission dialogs and the settings screen; -1 in both means none.
     * pendingRingtoneType holds the track index the callers pass in.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Each flag gates both the matching context menu entry and its handling in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * autoPlayTrack comes from the launching intent's AutoPlayTrack extra; it is used once, either
     * when the service connects or when the track list is refreshed with the service present, and
     * then reset to -1.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * True while the track info dialog is showing; both of its dismiss paths clear it and it is
     * saved across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Set when the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * Created with the activity, so it runs posted work on the main thread; track info results are
     * posted through it before any dialog is touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;

    /**
     * Receives the audio service, refreshes the controls and reconciles the playlist: the
     * service's playlist wins when it matches this screen's, otherwise this screen's list is
     * handed to an empty service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service itself, so calls below go straight to
            // the service object rather than through intents.
            Radio257832.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();

            serviceBound = true;

            // Drawn before the playlist handoff; refreshPlaybackUi does nothing unless the service
            // is already playing this screen's playlist.
            refreshPlaybackUi();

            // Resumes the paused-state blinking of the time label when this screen reconnects to a
            // paused track of its own playlist.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                // A service with a non-empty playlist is left alone unless that playlist matches;
                // taking the service's object makes the list and player share one cursor and
                // state. An empty service is given this screen's playlist.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // The service already manages this playlist: switch to its copy
                    if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (audioAdapter != null) {
                            audioAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A requested track takes priority over plain autoplay from the start; the early
                // return skips the autoPlayPending check because that request has been served.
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
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service; onServiceDisconnected also drops the playlist loader.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio257832.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio257832.this.cacheServiceBound = true;
            // Points the service at the shared cache file first, then calls mergeAndDelete with
            // this screen's own cache file name.
            cacheService.changeCache("audio_cache.dat");
            cacheService.mergeAndDelete("Radio257832_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second while it is playing and stops rescheduling itself
     * as soon as isPlaying is false. A position of -1 shows "0:00"; with a seek bar the bar gets
     * the raw value, otherwise only the label updates and the repost goes through the label view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Runs a ringtone request once storage write permission is present. Without it, a rationale
     * dialog or a direct system request follows and the answer comes back in
     * onRequestPermissionsResult with the pending fields. Example: code 2 for track 4 with
     * permission already granted calls startSetRingtoneService(4, TYPE_NOTIFICATION) and clears
     * the pending pair.
     */
    private void setAsSoundWithPermission(final int requestCode, int trackIndex) {
        // Stored first so both the dialog callback and the permission result can recover the
        // request after this method returns.
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code rather than the parameter, so the result
                                // reaches the matching case in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio257832.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            // Cancel, or any other button, drops the pending request so a later
                            // result cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_WRITE_STORAGE_PERMISSION_FOR_RINGTONE:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_WRITE_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_STORAGE_PERMISSION_FOR_ALARM_SOUND:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared after a direct run so onActivityResult cannot replay the same request.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Shows a dialog leading to the system write-settings screen for this package; the result
     * returns to onActivityResult, which retries setAsSoundWithPermission with the saved code and
     * track when the right has been granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.braralio.radio"));
                        startActivityForResult(i, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Before Android M the write-settings right is granted at install time, so only M and later
     * ask the system.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Reports true unless the telephony manager says the device has no phone radio; a missing
     * TelephonyManager counts as having phone service. Ringtone entries need this to be true.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;

        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            int phoneType = telephony.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneService = false;
            }
        }

        return hasPhoneService;
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; back or an
     * outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * An argument of -1 derives the base colour from the toolbar theme's title text colour; any
     * other value is used as it stands. If the theme attribute is missing, themeColor keeps its
     * previous value. accentColor becomes the theme's tint of themeColor, while the controls and
     * labels are tinted with themeColor itself.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            // use the toolbar color to calculate a base accent color
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeUtils.getTitleTextColor(ThemeUtils.obtainStyle(this, resId));
                this.themeColor = accentColor;
            }
        } else {
            this.themeColor = accentColor;
        }

        this.accentColor = this.themeColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.accentColor = ThemeUtils.getTintColor(ThemeUtils.obtainStyle(this, resId), this.themeColor);
        }

        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Only the three RingtoneManager types have a label; any other value throws, so callers must
     * pass one of them.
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
     * Checks run in this order, each failing with its own toast: storage must be mounted, a
     * playlist must exist, the index must be valid, the item must not be a live stream, and a
     * ringtone needs phone service. Only then does SetRingtoneService get the item, the playlist
     * folder and the type; its answer arrives as a local broadcast.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        AudioItem audioItem;
        String state;

        state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Playlist playlist = this.playlist;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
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
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the playlist cursor and, when the adapter has an item at that index and the service
     * object exists, hands the playlist to the service and sends it a play command with the index.
     * Without a service object nothing is sent, although the cursor has already moved.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item;
        item = listAdapter != null ? (AudioItem)listAdapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Dropping the cached view makes refreshPlaybackUi look the title up again and write
            // the service's now-playing text.
            trackTitleView = null;
            // After a disconnect the service object is kept but unbound; rebinding with the same
            // intent lets onServiceConnected redraw the controls instead of this call.
            if (!serviceBound) {
                bindingInProgress = true;

                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * The label is looked up lazily because onStop and playTrack drop cached views and the
     * controls come from an inflated stub.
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
     * statusText is updated even when no title view exists, so the text still reaches the saved
     * instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * A named preferences file, unlike getPreferences, which belongs to this activity alone;
     * shuffle and repeat modes are stored here.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.braralio.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's player state and current index. commit writes synchronously, so the values are on
     * disk before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstTrackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstTrackIndex == -1) {
                firstTrackIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstTrackIndex);

                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is passed through the manager's static slot before the service starts, because
     * the intent only names the file; the manager reports back with a PLAYLIST_SAVED or ERROR
     * broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Radio257832_PlaylistManager.class);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257832_playlist.json");
        Radio257832_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the manager to read the saved playlist file, subject to maxAgeMillis. PLAYLIST_LOADED
     * makes the receiver adopt the result and PLAYLIST_NOT_LOADED makes it call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Radio257832_PlaylistManager.class);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257832_playlist.json");
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Builds a playlist without tracks that carries folder, source, shuffle, repeat and owner
     * settings, parks it in the manager's slot, and sends the four resource array ids for the
     * manager to fill it and save it. The spinner starts here and stops on PLAYLIST_EXPANDED or on
     * an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Radio257832_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.folder = PLAYLIST_FOLDER;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio257832_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257832_track_files);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257832_track_titles);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257832_track_descriptions);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257832_track_types);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257832_playlist.json");
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved first row. With both a playlist and a service present, it serves a pending autoplay
     * request; otherwise the request is left for onServiceConnected.
     */
    private void updateTrackList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter =  recyclerView.getAdapter();

        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257832));
        } else {
            final PlaylistAdapter audioAdapter = (PlaylistAdapter)adapter;

            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // If the listIndex is not set default to zero
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            boolean isSamePlaylist;

            // Autoplay happens when the service reports isActive, or when it is paused on a
            // different playlist. Example: autoPlayTrack 3 with the service paused on another list
            // plays track 3; paused on this list it does nothing, yet the request is consumed
            // either way.
            if (autoPlayTrack >= 0) {
                isSamePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isActive() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // No request is pending, so there is nothing to clear.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * True only when the service's playlist matches this screen's; controls and broadcasts are
     * ignored for any other playlist the service may hold.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * The pause button shows only while the service is playing this screen's playlist, and exactly
     * one of play and pause is visible whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Choice order: the mode saved in preferences, then the playlist's own mode, then the
     * service's, then SEQUENTIAL. A saved name that matches no ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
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
     * Writes the mode to both playlist objects, which may be the same object, persists it so
     * getPlaylistMode prefers it later, and shows the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String playMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioPlaylist;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (playMessage != null && playMessage.length() > 0) {
            showToast(playMessage);
        }
    }

    /**
     * The service gets the repeat mode through its setter, the local playlist directly, and the
     * preference keeps it; the menu paths pass null so no toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String playMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (playMessage != null && playMessage.length() > 0) {
            showToast(playMessage);
        }
    }

    /**
     * False for a null URI or one equal to lastBadHtml; when no bad value has been recorded, any
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String html) {
        boolean isNew;

        if (html != null && !html.equals(lastBadHtml)) {
            isNew = true;
        } else {
            isNew = false;
        }

        return isNew;
    }

    /**
     * False when the cache service is unbound or the name is empty, so cache records cannot be
     * confirmed while the service is away.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Restores visibility after stopping because the blink may have left the label hidden; it does
     * nothing while the label has not been looked up yet.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used on Stopped so the seek bar and label start from zero for the next track.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Called with the fetch result; the task and item are cleared at once so a later save does not
     * restart the fetch. The dialog work is posted to the main-thread handler, where the progress
     * dialog is removed and the info dialog shown with its scroll reset to the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Radio257832.this.showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With stream info that is not the empty instance (compared by reference), the song title is
     * added after a blank line, and five status lines follow: online or offline, listeners, peak,
     * maximum and bitrate. Example: title "Jazz" with song "Tune" gives "Jazz", two line
     * separators, then "Tune". Artist, album and year are blanked, so onPrepareDialog hides those
     * sections.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        // The platform line separator joins the lines of both the title and the stream status
        // block.
        String df = System.getProperty("line.separator");
        String shoutcast;

        if (info != null && info != ShoutcastInfo.empty()) {
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + df + df + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + df +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + df +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + df +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + df +
                    getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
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

    /**
     * One Toast instance is reused, so a quick second message replaces the text of the first
     * instead of queueing behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Reuse existing Toast instance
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
     * Builds the share sentence from an item. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)"; a shareable URI is then added after a space. Without a title
     * only the URI is used, and an empty value when there is no URI; the result is always passed
     * through the listening_to string.
     */
    private String formatListeningText(AudioItem item) {
        String listeningTo;

        listeningTo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String delim = ", ";
                final String delimEnd = ")";
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details go in parentheses in artist, album, year order, joined by ", ", and any
                // that are missing are left out.
                if (hasArtist || hasAlbum || hasYear) {
                    String listenPart = " (";

                    if (hasArtist) {
                        listenPart += artist;
                        if (hasAlbum) {
                            listenPart += delim + album;
                        }
                        if (hasYear) {
                            listenPart += delim + year;
                        }
                    } else if (hasAlbum) {
                        listenPart += album;
                        if (hasYear) {
                            listenPart += delim + year;
                        }
                    } else if (hasYear) {
                        listenPart += year;
                    }

                    listenPart += delimEnd;

                    title += listenPart;
                }

                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        listeningTo = title + " ";
                    } else {
                        listeningTo = title;
                    }
                    listeningTo += item.uri;
                } else {
                    listeningTo = title;
                }
            } else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Background pass that brings each cache record of the playlist in line with the files on disk
     * and, with the service present, with playback state. The radio field must be set before
     * execute; the result tells whether any record changed, and only then is the list redrawn.
     * Cancelling stops the loops between tracks.
     */
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
        Radio257832 radio;

        @Override
        protected Boolean doInBackground(Void... args) {
            Playlist playlist;
            boolean changed;

            playlist = radio.playlist;
            changed = false;
            if (playlist != null && radio.cacheService != null) {
                boolean isCacheEnabled;
                boolean isAutoDownloadEnabled;

                isCacheEnabled = CacheSettings.isCacheEnabled();
                isAutoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (radio.audioService != null) {
                    boolean isPlayingPlaylist;
                    AudioItem currentItem;

                    isPlayingPlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                    // For another playlist's playback the empty item is used, so no row counts as
                    // current.
                    currentItem = isPlayingPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int trackIndex;
                    int count;

                    for (trackIndex = 0, count = radio.playlist.size(); trackIndex < count && !isCancelled(); trackIndex += 1) {
                        AudioItem audioItem;
                        audioItem = radio.playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            final String url;
                            boolean isCurrentItem;

                            url = audioItem.uri;
                            isCurrentItem = audioItem.matches(currentItem);
                            // Tracks without a cache record are skipped here, although the current
                            // track still gets its playing state below.
                            if (radio.cacheService.containsItem(url)) {
                                CacheItem record;

                                record = radio.cacheService.getCacheItem(url);
                                // A record marked downloaded loses that mark when caching is off
                                // or its file is gone. A record in DOWNLOADED state without the
                                // mark gets the mark if the file exists, and otherwise falls back
                                // to NONE.
                                if (record.downloaded) {
                                    if (!(isCacheEnabled && radio.cacheFileExists(record.fileName))) {
                                        radio.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (record.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCacheEnabled && radio.cacheFileExists(record.fileName)) {
                                        radio.cacheService.setDownloaded(url, true);
                                    } else {
                                        radio.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state;

                                state = record.state;

                                // With auto-download on, queued cacheable non-live tracks are
                                // queued again; otherwise a PLAYING or STREAMING record that is no
                                // longer the current track of this playlist is set to STOPPED.
                                if (isAutoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        radio.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isCurrentItem)) {
                                    radio.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service; any other player state leaves its record as it is.
                            if (isPlayingPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;

                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                radio.cacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the downloaded-versus-file check runs, and playing
                    // states are not touched.
                    int trackIndex;
                    int count;

                    for (trackIndex = 0, count = radio.playlist.size(); trackIndex < count && !isCancelled(); trackIndex += 1) {
                        AudioItem audioItem;
                        audioItem = radio.playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            final String url;

                            url = audioItem.uri;
                            if (radio.cacheService.containsItem(url)) {
                                CacheItem record;

                                record = radio.cacheService.getCacheItem(url);
                                if (record.downloaded) {
                                    if (isCacheEnabled && radio.cacheFileExists(record.fileName)) {
                                        continue;
                                    }
                                    radio.cacheService.setDownloaded(url, false);
                                } else {
                                    if (record.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCacheEnabled && radio.cacheFileExists(record.fileName)) {
                                        radio.cacheService.setDownloaded(url, true);
                                    } else {
                                        radio.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The adapter is redrawn only for a finished, uncancelled pass that changed records.
            if (!isCancelled() && result && radio.recyclerView != null) {
                final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the playlist to the service. When the service holds a different object of the same
     * playlist, its cursor is copied first: its own index is kept if it still points at the
     * service's current item, otherwise the item is searched by value and then by URI. Example:
     * service index 2 points elsewhere while the current item sits at 5, so the playlist cursor
     * becomes 5. A non-matching playlist returns without handing anything over.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist audioPlaylist;
            audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {
                if (audioPlaylist != this.playlist) {
                    if (!audioPlaylist.matches(playlist)) {
                        return;
                    }

                    int trackIndex = audioPlaylist.getCurrentIndex();

                    if (trackIndex == -1 || !audioPlaylist.getItem(trackIndex).matches(audioService.getCurrentItem())) {
                        AudioItem currentItem;

                        currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = playlist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied even when the service already holds this same object.
                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Collapsing the action view stops the spinner, and the pending flag is cleared so a later
     * menu creation does not restart it.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Progress can be asked for before the options menu exists; the flag defers it to
     * onCreateOptionsMenu.
     */
    private void updateRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            // Start the progress once the menu item exists
            progressStartPending = true;
        }
    }

    /**
     * Does nothing unless the service plays this screen's playlist. The title is written only when
     * the title view is not cached, which is why playTrack and onStop drop that view. While
     * playing, progressUpdater is scheduled a second ahead.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The item id is the track position and the group chooses the action. Groups 1 to 4 run in the
     * outer switch, the rest in the inner one; a labelled break leaves the outer switch, and every
     * known group returns true. Track info shows the progress dialog, whose onPrepareDialog starts
     * the fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex;

        trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();

            if (groupId != CONTEXT_MENU_GROUP_INFO) {
                Intent intent = null;
                boolean refreshIndicator = false;

                menuGroups:
                switch (groupId) {
                    case CONTEXT_MENU_GROUP_RINGTONE:
                        // When writing settings is not yet allowed, the settings screen is opened
                        // first; the storage permission request follows in onActivityResult.
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                setAsSoundWithPermission(REQUEST_WRITE_STORAGE_PERMISSION_FOR_RINGTONE, trackIndex);
                                return true;
                            }
                            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_PERMISSION_FOR_RINGTONE, trackIndex);
                            return true;
                        }
                        break;

                    case CONTEXT_MENU_GROUP_NOTIFICATION:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                setAsSoundWithPermission(REQUEST_WRITE_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND, trackIndex);
                                return true;
                            }
                            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND, trackIndex);
                            return true;
                        }
                        break;

                    case CONTEXT_MENU_GROUP_ALARM:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                setAsSoundWithPermission(REQUEST_WRITE_STORAGE_PERMISSION_FOR_ALARM_SOUND, trackIndex);
                                return true;
                            }
                            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_PERMISSION_FOR_ALARM_SOUND, trackIndex);
                            return true;
                        }
                        break;

                    case CONTEXT_MENU_GROUP_SHARE:
                        if (shareAllowed) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(trackIndex);

                                if (audioItem != null) {
                                    final String listeningTo;
                                    String summary;

                                    listeningTo = formatListeningText(audioItem);
                                    // A zero-length text falls back to a sentence naming the
                                    // station.
                                    summary = listeningTo.length() == 0 ?
                                            getString(R.string.listening_to, StationNames.getName(this, sourceId)) :
                                            listeningTo;

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, summary);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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

                    default:
                        switch (groupId) {
                            case CONTEXT_MENU_GROUP_AUTODOWNLOAD:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(trackIndex);
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        // Each download takes a fresh request code so its pending
                                        // intent is not merged with a pending intent from an
                                        // earlier download.
                                        int requestCode = IdGenerator.next();
                                        String title = audioItem.title;

                                        // Intent that starts playback once the download has finished
                                        Intent playIntent = new Intent("com.braralio.radio.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", trackIndex);
                                        playIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
                                        if (playlist != null) {
                                            playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_ID", playlist.id);
                                        }
                                        playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio257832_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.braralio.radio.extra.TITLE", title);
                                        }
                                        // The playlist load request for this screen's file goes
                                        // inside the play intent as a pending intent of its own,
                                        // with its own fresh request code.
                                        Intent loadIntent = Radio257832_PlaylistManager.createLoadIntent(this, "Radio257832_playlist.json");
                                        playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (pendingPlayIntent != null) {
                                            // A bound cache service starts the download directly;
                                            // otherwise the cache service is started with a
                                            // download command carrying the same autoplay intent.
                                            if (cacheService != null) {
                                                cacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.braralio.radio.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.braralio.radio.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;

                            // Plain download with no autoplay, either through the bound service or
                            // through a download command.
                            case CONTEXT_MENU_GROUP_DOWNLOAD:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(trackIndex);
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.queueDownload(audioItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.braralio.radio.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;

                            case CONTEXT_MENU_GROUP_DOWNLOAD_CANCEL:
                                if (playlist != null && cacheService != null) {
                                    AudioItem audioItem = playlist.getItem(trackIndex);
                                    if (audioItem != null) {
                                        cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;

                            case CONTEXT_MENU_GROUP_PLAY:
                            case CONTEXT_MENU_GROUP_PLAY_OFFLINE:
                                playTrack(trackIndex);
                                break;

                            // Pause and stop act only on the row that is the current track of the
                            // playlist the service is playing.
                            case CONTEXT_MENU_GROUP_PAUSE:
                                if (audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;

                            case CONTEXT_MENU_GROUP_STOP:
                                if (audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;

                            // On the current track the player is reset and its stored progress
                            // zeroed; on any other row only the stored progress is zeroed, and
                            // only when the cache service is bound. The list is then redrawn so
                            // progress indicators update.
                            case CONTEXT_MENU_GROUP_RESET:
                                if (audioService != null && playlist != null) {
                                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);

                                        audioService.reset();
                                        if (cacheService != null) {
                                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                        }
                                        refreshIndicator = true;
                                    } else if (cacheService != null) {
                                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                        refreshIndicator = true;
                                    }

                                    if (refreshIndicator) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;

                            case CONTEXT_MENU_GROUP_DELETE_CACHE:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(trackIndex);
                                    if (audioItem != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteCache(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.braralio.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;

                            default:
                                return super.onContextItemSelected(item);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                // The item is parked in trackInfoItem before showDialog, because onPrepareDialog
                // reads it to choose the fetcher.
                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Entries are added only for a valid position, and each one carries the position as its item
     * id so onContextItemSelected can find the track. The ringtone entry also needs phone service,
     * matching the check in startSetRingtoneService.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(CONTEXT_MENU_GROUP_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService()) {
                contextMenu.add(CONTEXT_MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(CONTEXT_MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(CONTEXT_MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257832_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The write-settings screen returns here. If the right was granted and a request is pending,
     * the storage permission step runs; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and plays the playlist's current index, or 0 without
     * a playlist. Previous and next go to the service while it plays this playlist; otherwise they
     * only move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            switch (id) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Toggles between the two modes, reading the current one with the same priority as
                // getPlaylistMode.
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    {
                        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                        switch (repeatMode) {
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
                    break;
            }
        }
    }

    /**
     * The info dialog's view is inflated once and kept in trackInfoView, because onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll. Cancelling the progress dialog cancels
     * the running fetch and removes the dialog, so the next request builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                {
                    DialogInterface.OnClickListener onClickListener;
                    onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showingTrackInfo = false;
                        }
                    };

                    DialogInterface.OnCancelListener onCancelListener;
                    onCancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    };

                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                    return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, onClickListener).setOnCancelListener(onCancelListener).create();
                }

            case DIALOG_GETTING_TRACK_INFO:
                {
                    final ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });

                    return dialog;
                }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is forced into the toolbar when shown. The refresh item is kept only when
     * refreshActionNeeded is set, and a spinner requested earlier is started now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem item;

            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressStartPending) {
                updateRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Sets up the controls and list, restores saved state, reads autoplay only on a fresh start,
     * and then picks the playlist source. If the manager is busy its broadcast will deliver the
     * playlist; an expandable playlist is loaded from file; any other playlist is built at once
     * from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257832_activity_title);

        ViewStub stub;

        // The controls come from a stub; setInflatedId(NO_ID) keeps the inflated layout's own id,
        // and the stub is hidden if inflation gives nothing.
        stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        // The list is looked up without a null check, so the layout must contain the recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1) {
            sourceId = StationNames.getDefaultId(this);
        }

        // True when a track info dialog was showing or being fetched before recreation
        boolean trackInfoPending;

        // A track info dialog counts as pending when it was showing or when an item was still
        // being fetched.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshActionNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Autoplay is read only on a fresh start, so recreation does not replay the request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (!Radio257832_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257832_track_types, R.array.Radio257832_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;

                // 86,400,000 ms is 24 hours; with a track info dialog showing or pending, 0 is
                // passed as the maximum age instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = PLAYLIST_FOLDER;

                // Tracks come from four parallel resource arrays of files, titles, descriptions
                // and types, so matching indexes describe one track.
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio257832_track_files,
                        R.array.Radio257832_track_titles, R.array.Radio257832_track_descriptions, R.array.Radio257832_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.build();

                updateTrackList();
            }
        } else {
            // While the manager is busy, the flags come from the resources only on a fresh start;
            // after recreation they were restored from the bundle.
            if (savedInstanceState == null) {
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio257832_track_types, R.array.Radio257832_track_files);
            }
            if (Radio257832_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes the colours come from the toolbar theme until the toolbar swatch supplies an
        // accent.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * A running info fetch is cancelled so its result cannot post to this destroyed screen, and
     * the blinking timer is stopped.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items return false after changing the mode, so the base class sees them too. Refresh
     * saves the list position before expanding. Share prefers the service's now-playing text,
     * unless it is the no_track text, followed by a shareable URI; then the playlist's current
     * item; then the station name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                {
                    String summary;
                    String listeningTo;

                    listeningTo = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String title;

                        title = audioService.getNowPlayingText();

                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            listeningTo = getString(R.string.listening_to, title);
                        }

                        AudioItem item = audioService.getCurrentItem();
                        if (item != null && item.hasShareableUri()) {
                            if (listeningTo.length() > 0) {
                                listeningTo += " ";
                            }
                            listeningTo += item.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        listeningTo = formatListeningText(playlist.getCurrentItem());
                    }
                    summary = listeningTo.length() == 0 ?
                            getString(R.string.listening_to, StationNames.getName(this, sourceId)) :
                            listeningTo;

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, summary);

                    startActivity(intent);

                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause so the list position and player state survive even if the process
        // is killed.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog each of the five sections is shown only when
     * its text is non-empty, and the description restores the saved scroll after layout. For the
     * progress dialog it starts the fetch that suits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                View heading;
                View line;
                TextView textView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams get a stream info fetch unless their URI matches lastBadHtml, in which
            // case empty info is shown at once. Asset tracks are read from the APK, and anything
            // else is fetched remotely. Each running fetch is stored in trackInfoTask so
            // cancelling and onDestroy can stop it.
            final AudioItem item = trackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoResultListener(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                trackInfoItem = item;
                TrackInfoCallback tagListener = new TrackInfoLoadedCallback(this, item);

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    trackInfoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is the playlist folder plus the URI, or the URI alone
                        // without a folder. Example: folder "f" and URI "a.mp3" open "f/a.mp3".
                        String name = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened the fetch is abandoned and
                        // RefreshTrackInfoTask is posted to the main thread for this item.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new RefreshTrackInfoTask(this, item));
                        }
                        return;
                    }
                }

                RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // No item to fetch for, for example a restored dialog whose item was not saved. The
            // progress dialog is removed on the next pass of the message loop and the failure is
            // reported in a toast.
            if (handler != null) {
                handler.post(new TrackInfoErrorToast(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * pendingRingtoneType carries the track index saved by setAsSoundWithPermission. A denial does
     * nothing, and the pending pair is cleared for every request code, including ones handed to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_PERMISSION_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_WRITE_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_WRITE_STORAGE_PERMISSION_FOR_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * When coming back to an expandable playlist, the manager's saved status decides: EXPANDED
     * expands again, SAVED reloads with a 24 hour maximum age, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status;

            status = Radio257832_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Scroll is read from the live dialog view only while it is showing; otherwise the last stored
     * value, if any, is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }

        savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadHtml);

        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View container;
            container = trackInfoView.findViewById(R.id.scrollview);
            if (container != null) {
                this.trackInfoScrollY = container.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressStartPending);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshActionNeeded);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service with a START command and the cache service, then registers three
     * local receivers. The null checks prevent double binding and double registration across
     * repeated starts, and the final refresh covers a service that was already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;

            Intent intent = new Intent("com.braralio.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);

            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the audio service; cacheServiceConnection takes it from there.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.braralio.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.braralio.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.braralio.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.braralio.radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.braralio.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.braralio.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.braralio.radio.Radio257832.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.braralio.radio.Radio257832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.braralio.radio.Radio257832.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.braralio.radio.Radio257832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.braralio.radio.Radio257832.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding it. Both
     * services are unbound and all receivers removed, so later broadcasts do not reach this
     * stopped screen. Cached views are dropped so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio257832_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheService = null;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * A swatch colour of -1 leaves the controls background as it is, while the accent is always
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if (!"com.braralio.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.braralio.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED replace the playlist with the manager's, set repeat to OFF and reapply
     * the shuffle mode, reconcile it with the service and redraw; LOADED also saves it back.
     * NOT_LOADED starts an expansion, and an ERROR carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean sync = false;

            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.braralio.radio.Radio257832.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked against the old playlist before it is replaced, so the service is handed
                // the new list only if it held nothing or held this screen's playlist.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    sync = true;
                }
                repeatMode = Playlist.RepeatMode.OFF;
                // Read before the playlist is replaced, so without a saved preference the old
                // playlist's mode carries over.
                shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist;
                loadedPlaylist = Radio257832_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio257832.this.playlist = loadedPlaylist;
                    Radio257832.this.playlist.repeatMode = repeatMode;
                    Radio257832.this.playlist.shuffleMode = shuffleMode;

                    syncPlaylist(Radio257832.this.playlist);
                    updateTrackList();
                    savePlaylist();

                    if (sync) {
                        audioService.setPlaylist(Radio257832.this.playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.braralio.radio.Radio257832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.braralio.radio.Radio257832.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    sync = true;
                }

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist;
                expandedPlaylist = Radio257832_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio257832.this.playlist = expandedPlaylist;
                    Radio257832.this.playlist.repeatMode = repeatMode;
                    Radio257832.this.playlist.shuffleMode = shuffleMode;

                    syncPlaylist(Radio257832.this.playlist);

                    updateTrackList();
                    if (sync) {
                        audioService.setPlaylist(Radio257832.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();

            } else if (!"com.braralio.radio.Radio257832.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.braralio.radio.Radio257832.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status;

                status = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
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

    /**
     * Ignores every broadcast unless the service is playing this screen's playlist. State changes
     * update title, buttons, blinking and progress, then redraw the list; position and now-playing
     * broadcasts update their labels; errors put their message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.braralio.radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.braralio.radio.extra.STATE");
                intent.getIntExtra("com.braralio.radio.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the name of a PlayerState constant; valueOf throws for
                // any other text.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // If the title is something other than "no track", clear it now we've stopped
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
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

                    default:
                        break;
                }

                RecyclerView.Adapter adapter =  recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.braralio.radio.broadcast.POSITION_CHANGED".equals(action)) {
                int position;

                if (seekBar != null) {
                    // A missing position extra reads as 0 and shows "0:00".
                    position = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.braralio.radio.extra.NOW_PLAYING_TEXT");
                // An empty or missing now-playing text becomes the no_track string; a new text
                // that arrives while stopped is blanked unless the title already shows no_track.
                if (title != null && title.length() != 0) {
                    // Once stopped, an existing title other than "no track" is cleared
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }

                setTrackTitle(title);

            } else if (!"com.braralio.radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.braralio.radio.broadcast.ERROR".equals(action)) {
                String message;
                message = intent.getStringExtra("com.braralio.radio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
