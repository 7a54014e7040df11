/*
 * Runs an audio list screen that shows a playlist of tracks and drives playback through a bound
 * AudioService, with an AudioCacheService handling downloads. The playlist is either built here
 * from resource arrays or loaded and expanded by Radio257847_PlaylistManager. The manager answers
 * with local broadcasts; PlaylistManagerReceiver then takes the new list from the manager's static
 * current playlist, hands it to the service and redraws the RecyclerView. onStart binds both
 * services and registers three local receivers, and onStop undoes each of these, so the two must
 * stay paired. Player broadcasts update the title, elapsed time, play/pause buttons and a blinking
 * time display. Context menu entries encode an action in their group id and a track position in
 * their item id.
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
import android.content.res.AssetFileDescriptor;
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
 * Screen class that is the click listener for the transport buttons and also the item-click and
 * context-menu listener passed to PlaylistAdapter in refreshPlaylistView. Most state lives in
 * fields because lifecycle callbacks, service connections, broadcast receivers and dialog
 * callbacks all read and write the same playlist, service references and track-info values.
 */
public class Radio257847 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Initialised to 0xffffffff, which as a Java int equals -1, so the check in onCreate replaces
     * it with StationNames.getDefaultId; the value is then only passed back to
     * StationNames.getName to build the fallback share text.
     */
    int appColor = 0xffffffff;

    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is delegated to the shared checker with the fixed key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio257847_activity_title); }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is absent, so it can
     * be saved in onSaveInstanceState and compared against the no_track string by the receivers.
     */
    private String statusText;
    /**
     * Header colour from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;
    private CacheTask pendingCacheTask;
    /**
     * Background task that reconciles cache entries with files and player state; onStop cancels it
     * and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    // TrackInfo stuff
    boolean showingTrackInfo;
    /**
     * Content view of the track-info dialog (id 2). It is inflated in onCreateDialog and filled in
     * onPrepareDialog, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text. It is restored from saved state and applied in
     * onPrepareDialog; showTrackInfo resets it to 0 for a fresh dialog.
     */
    int trackInfoScrollY;
    /**
     * This and the following text fields feed the track-info dialog; a null or empty value hides
     * that section of the dialog. All of them are carried across recreation in the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. A non-null value survives recreation through the
     * saved state and makes onCreate treat the screen as returning mid-fetch. onPrepareDialog for
     * id 3 reads it to choose which task to run.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, if any, kept so the progress dialog's cancel handler and onDestroy
     * can cancel it.
     */
    TrackInfoTask trackInfoTaskRef;
    /**
     * Stream uri compared by isNewBadHtml; when a stream's uri equals it, onPrepareDialog skips
     * the query and shows the track with empty stream info. Being volatile, a write from one
     * thread is visible to reads on another.
     */
    volatile String lastBadHtml;

    // Playlist stuff
    private boolean playlistExpandable;
    /**
     * Request to start playback from track 0 once both the list and the service are ready;
     * refreshPlaylistView and the service connection clear it after checking it.
     */
    private boolean autoPlayFirst;
    /**
     * Obtained in onCreate, before onStart and onStop use it to register and unregister the three
     * receivers.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Service instance taken from the binder in audioServiceConnection. It is null before the
     * first connection and after onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private boolean retainingInstance;
    /**
     * Refresh menu item whose action view is expanded as a progress indicator; null until
     * onCreateOptionsMenu runs, or when the refresh item is removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is requested before the menu exists, so onCreateOptionsMenu can
     * start it later; saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Static switch whose value is copied into shareActionVisible when each instance is created.
     */
    private static boolean enabled = true;

    // Permissions stuff
    private int pendingPermissionCode = -1;
    /**
     * Together with pendingPermissionCode (-1 none, 1 ringtone, 2 notification, 3 alarm) this
     * track position describes the ringtone request in progress across the dialogs, the settings
     * screen and the permission prompt. The code also serves as the requestPermissions request
     * code, and both fields are reset to -1 together.
     */
    private int pendingTrackIndex = -1;

    /**
     * Player type read again from PodcastPreferences at each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so each new message changes the text of the same toast.
     */
    private Toast toast = null;
    /**
     * Default text colour until applyThemeColor replaces it from the theme or from the toolbar
     * swatch.
     */
    private int textColor = 0xdfffffff;
    private int accentTextColor = 0xdfffffff;

    /**
     * True between onServiceConnected and the unbind in onStop, or until the service disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Marks that bindService was called, so onStart and playTrack do not bind a second time while
     * a bind is pending.
     */
    private boolean serviceBinding = false;
    /**
     * True while the cache service is connected; onStart binds only when it is false.
     */
    private boolean audioCacheBound;

    /**
     * These three flags gate the ringtone, notification and alarm entries both in
     * onCreateItemContextMenu and in onContextItemSelected; all three start false.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;

    /**
     * Gates the per-track share entry in the context menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether the share item stays in the options menu; onCreateOptionsMenu removes it
     * when this is false.
     */
    private boolean shareActionVisible = enabled;

    /**
     * Visibility that the next blink tick applies; it is flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Drives the blinking elapsed time while playback is paused. BlinkTimer runs this Runnable,
     * which sets the time view to the current blinkVisible value and then flips it. The timer is
     * started on a Paused state and stopped on Preparing, Stopped and Playing, where the receiver
     * also forces the view back to VISIBLE.
     */
    private BlinkTimer blinkController
        = new BlinkTimer(new Runnable() {
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Created while the activity is constructed on the main thread, so its posts run on that
     * thread's looper; onPrepareDialog and showTrackInfo post dialog and toast work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded once in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * refreshPlaylistView or the service connection consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Named preference file holding the shuffle and repeat modes. It is separate from
     * getPreferences(0), which stores the list position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.braralio.radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Takes the shuffle mode from the first source that has one: the stored preference, then this
     * screen's playlist, then the service, then SEQUENTIAL. setShuffleMode stores values with
     * name(), so valueOf matches them; any other stored text would make valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (storedMode != null) {
            result = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Starts playing a track through the service. The item is looked up through the adapter, and
     * nothing happens unless both the item and the service exist. The play request goes out
     * through startService with the track index. When the service is not yet bound, binding is
     * started and onServiceConnected refreshes the UI instead of this method.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // Moving the cursor first means the playlist handed to the service already points at
            // the requested index.
            playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView is assigned in onCreate, so this must not run before then.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Every place in this class that assigns playerType uses the value 3.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // refreshNowPlayingUi sets the title only while trackTitleView is null, so clearing it
            // here makes the title follow the new track.
            trackTitleView = null;
            // When not bound, the same play intent is used to bind; the connection callback then
            // takes over the UI refresh.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshNowPlayingUi();
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which can be a
     * separate instance. The mode is then persisted, so getShuffleMode prefers it next time.
     * commit writes synchronously, so the value is stored before the toast appears. A null or
     * empty message, as the options menu passes, changes the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessageStr) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessageStr != null && toastMessageStr.length() > 0) {
            showToast(toastMessageStr);
        }
    }

    /**
     * Follows the same pattern as setShuffleMode for the repeat mode, except that the service is
     * updated through setRepeatMode rather than through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessageStr) {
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

        if (toastMessageStr != null && toastMessageStr.length() > 0) {
            showToast(toastMessageStr);
        }
    }

    /**
     * Shows an OK/Cancel dialog. Both buttons go to the same listener, which tells them apart by
     * its which argument; the cancel listener covers dismissal by the back button or a touch
     * outside.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener clickCancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(clickCancelListener)
                .create()
                .show();
    }

    /**
     * First step of the ringtone flow on API 23 and later. The request is remembered, and OK opens
     * the system screen where the user lets this package modify system settings. Request code 50
     * lets onActivityResult resume with the storage step. Cancel or dismissal clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int permCode, int trackIndex) {
        pendingPermissionCode = permCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI points the settings screen at this app's own entry.
                            permissionIntent.setData(Uri.parse("package:com.braralio.radio"));
                            startActivityForResult(permissionIntent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Second step of the ringtone flow. Without the storage permission it either explains first,
     * when the system says a rationale should be shown, or requests straight away, using permCode
     * as the request code; the answer arrives in onRequestPermissionsResult. With the permission
     * already granted it sets the sound at once and clears the pending request.
     */
    private void requestStoragePermission(final int permCode, final int trackIndex) {
        pendingPermissionCode = permCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingPermissionCode still holds permCode here, unless
                                    // another request replaced it while the dialog was open.
                                    ActivityCompat.requestPermissions(Radio257847.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permCode);
            }

        } else {

            // Codes 1, 2 and 3 map to ringtone, notification and alarm, the same numbers as the
            // context-menu group ids; any other code does nothing.
            switch (permCode) {
            default:
                break;
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Below API 23 the write-settings permission is granted at install time, so only newer
     * versions need the runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Request 50 comes back from the write-settings screen. The result code is not used;
     * canWriteSettings is checked again instead. When access is granted and a request is pending,
     * the flow continues to the storage step; otherwise the pending request is dropped. super is
     * called in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the ones requestStoragePermission passes. Only the first result is
     * checked because only one permission is requested, and an empty array (an interrupted
     * request) counts as denied. The pending request is cleared afterwards for every code,
     * including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text and then
     * reused.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * The view lookup is cached in trackTitleView; other methods clear that field to force a fresh
     * lookup and, in refreshNowPlayingUi, a fresh title.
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
     * Evaluates to "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A colour of -1 means the title text colour is taken from the toolbar theme; any other value
     * is used as is. The accent colour is then derived from the theme's tint. The transport icons
     * are tinted with SRC_IN, which keeps each icon's shape and replaces its colour, and the title
     * and time texts get the same colour. Example: onCreate passes 0xffffffff, which is -1, so the
     * theme path is taken.
     */
    private void applyThemeColor(int themeRawColor) {
        if (themeRawColor == -1) {
            int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                textColor = ThemeUtils.getTitleTextColor(ThemeUtils.obtainStyle(this, styleId));
            }
        } else {
            textColor = themeRawColor;
        }
        accentTextColor = textColor;

        int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            accentTextColor = ThemeUtils.getTintColor(ThemeUtils.obtainStyle(this, styleId), accentTextColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(textColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * A header colour of -1 leaves the controls' background as it is. The footer colour goes to
     * applyThemeColor, where -1 also means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int headerColor, int footerColor) {
        if (headerColor != -1) {
            toolbarColor = headerColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) { musicControls.setBackgroundColor(toolbarColor); }
        }
        applyThemeColor(footerColor);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Returns true when no TelephonyManager is available, or when the device reports any phone
     * type other than none. A device without telephony returns false, which hides the ringtone
     * entry and makes setRingtone refuse the ringtone slot.
     */
    private boolean isGsmPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * If the refresh item exists, its action view is expanded now. Otherwise the request is stored
     * in progressWhenReady, so onCreateOptionsMenu starts it once the menu exists.
     */
    private void startRefreshAnimation() {
        boolean needProgressWhenMenuReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needProgressWhenMenuReady = false;
        }
        progressWhenReady = needProgressWhenMenuReady;
    }
    
    /**
     * Collapses the action view if there is one and drops any deferred start request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Updates title, elapsed time and buttons, but only when the service is bound and playing this
     * screen's playlist. A position of -1 shows "0:00". While playing, progressUpdater is
     * scheduled one second later to keep the time moving. When the service is inactive the time
     * reads "0:00".
     */
    private void refreshNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentTime = audioService.getPosition();
                setTimeText(currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) { currentTimeView.postDelayed(progressUpdater, 1000); }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Playlist.matches decides whether the service's playlist is the same list as this screen's,
     * even when the two are different instances.
     */
    private boolean isPlayingThisPlaylist() {
        return
                audioService != null
                        && playlist != null
                        && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The argument means playing. Pause is shown only when it is true and the service plays this
     * playlist, and play is shown otherwise, so exactly one of the two is visible whenever both
     * views exist.
     */
    private void updatePlayPauseButtons(boolean isStateTransition) {
        boolean expectPlaying = isStateTransition && isPlayingThisPlaylist();

        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null) {
            if (expectPlaying) { playButton.setVisibility(View.GONE); }
            else { playButton.setVisibility(View.VISIBLE); }
        }
        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) {
            if (expectPlaying) { pauseButton.setVisibility(View.VISIBLE); }
            else { pauseButton.setVisibility(View.GONE); }
        }
    }

    /**
     * Re-posts itself every 1000 ms while the service reports playing, so it stops on its own
     * after a pause or stop. A position of -1 shows "0:00". It posts through whichever view it
     * updates.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) { seekBar.postDelayed(progressUpdater, 1000); }
                } else {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setTimeText(TimeFormatter.format(currentTime));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks up and caches the time view on first use; blinkController toggles this same view.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry encodes the action as its group id and the track position as its item id, which
     * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Nothing
     * is added for an invalid position. The info entry is offered only when the item exists, and
     * the ringtone entry only on devices that report telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isGsmPhone()) {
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

    /**
     * Sets up the screen in this order: controls, list, restored state, intent extras, then the
     * playlist. The playlist comes from the playlist manager when it is expandable or already
     * loading; otherwise it is built right here from resource arrays. Service binding and receiver
     * registration are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onStart registers the receivers through this manager, so it must exist first.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257847_activity_title);

        // The stub is replaced by the radio controls layout; NO_ID lets the inflated view keep the
        // id from its own layout. If inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View controlContainer = stub.inflate();
            if (controlContainer == null) {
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

        // Set up RecyclerView stuff
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Item changes do not alter the list's size, so RecyclerView can skip full relayouts on
        // adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // 0xffffffff equals -1, so this takes the default station id.
        if (appColor == -1) {
            appColor = StationNames.getDefaultId(this);
        }

        // Becomes true when the track-info dialog was showing or a fetch was under way; the
        // expandable branch then asks the manager for a reload with a max age of 0.
        boolean backFromFinishing = false;
        if (savedInstanceState!=null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            backFromFinishing = showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                backFromFinishing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start, so a rotation does not autoplay the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // If the manager is already loading, no new request is sent. On a fresh start the flags
        // are derived from the resources, otherwise they come from the saved state. The refresh
        // animation is shown while the manager expands.
        boolean isLoadingExistingPlaylist = Radio257847_PlaylistManager.isLoading(this);
        if (!isLoadingExistingPlaylist) {

            // check whether the playlist from resources should be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257847_track_types, R.array.Radio257847_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean shouldForceLoad = showingTrackInfo || backFromFinishing;
                // Max age for the saved playlist, passed to the manager: 0 when a reload is
                // forced, otherwise 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
                long maxAgeMillis = shouldForceLoad ? 0L : 86400000L;
                // Create and start an intent for the PlaylistManager, and let it expand the playlist.
                loadPlaylist(maxAgeMillis);
            } else {

                // create the playlist from resources. Do not try to expand.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

                // Asset folder prefix. onPrepareDialog prepends it to asset paths, and setRingtone
                // passes it to the ringtone service.
                playlistExpander.folder = "Radio257847/radio_playlist_974051_650123_257847";
                // continue with resources
                playlistExpander = playlistExpander.addTracks(
                        this,
                        R.array.Radio257847_track_files,
                        R.array.Radio257847_track_titles,
                        R.array.Radio257847_track_descriptions,
                        R.array.Radio257847_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                // Repeat starts OFF on each build; only the shuffle mode comes from stored
                // preferences.
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();

                // The list is attached right away, since no manager broadcast will arrive for a
                // list built here.
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257847_track_types, R.array.Radio257847_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio257847_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // this audio activity lets you control the volume whenever it's visible
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // start the ad loading process
        LinearLayout topLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, topLayout);

        // remember the current display rotation
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // The default display's rotation is stored once here.
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // 0xffffffff is -1, which applyThemeColor treats as a request for the toolbar theme's
        // colour.
        applyThemeColor(0xffffffff);
    }

    /**
     * When the screen returns from the background, an expandable list is refreshed according to
     * the manager's stored status. EXPANDED re-runs the expansion from resources, SAVED reloads
     * the saved copy with a one-day max age, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio257847_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadDefaultPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long default_update_frequency_millisecs = 86400000;
                loadPlaylist(default_update_frequency_millisecs);
            }
        }
    }

    /**
     * Asks the manager service to load the playlist JSON file. The outcome comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; PlaylistManagerReceiver handles it,
     * falling back to loadDefaultPlaylist when nothing was loaded.
     */
    private void loadPlaylist(long updateFrequencyMillisecs) {
        Intent intent = new Intent("com.braralio.radio.Radio257847.PlaylistManager.action.LOAD", null, this,
                Radio257847_PlaylistManager.class);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257847_playlist.json");
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", updateFrequencyMillisecs);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from resources through the manager. A template with folder, modes and
     * owner but no tracks becomes the manager's current playlist. The intent carries the resource
     * array ids and a request to save after expanding. A PLAYLIST_EXPANDED broadcast or an
     * ERROR_EXPANDING status stops the refresh animation started here.
     */
    private void loadDefaultPlaylist() {
        Intent intent = new Intent("com.braralio.radio.Radio257847.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio257847_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Radio257847/radio_playlist_974051_650123_257847";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio257847_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257847_track_files);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257847_track_titles);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257847_track_descriptions);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257847_track_types);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257847_playlist.json");
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the adapter is created once and after that only given the new
     * list. The scroll position saved by savePlaybackState is restored. A pending autoplay starts
     * only if the service is stopped, or paused on a different list, so playback already running
     * is not interrupted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) { return; }

        // create or retrieve the adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist,
                    R.layout.audio_list_row_radio257847));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore position
        int scrollTo = 0;
        // getPreferences(0) is this activity's private preference file, the same one
        // savePlaybackState writes.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            // use default value of 0 to start at the top of the list
            scrollTo = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollTo);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // If autoplay was requested, begin playback, or switch tracks, starting at the specified track
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }

                // autoPlayTrack is consumed even when playback was not started, so it fires at
                // most once.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                // If autoplay was requested, begin playback, or switch tracks, starting from 0
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Binds the audio service and the cache service and registers the three local receivers. Each
     * step is guarded by its own flag or null check, matching the teardown in onStop.
     * refreshNowPlayingUi does nothing until the service is connected; the connection callback
     * refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // start service in bound mode
            Intent bindIntent = new Intent("com.braralio.radio.audio.action.START",
                    null, this, AudioService.class);
            // 3 is the same player type value assigned to audioService elsewhere in this class.
            bindIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound beside the audio service; audioCacheServiceConnection takes it from there.
        if (!audioCacheBound) {
            bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter
                    = new IntentFilter("com.braralio.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.braralio.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.braralio.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.braralio.radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter
                    = new IntentFilter("com.braralio.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.braralio.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter
                    = new IntentFilter("com.braralio.radio.Radio257847.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.braralio.radio.Radio257847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.braralio.radio.Radio257847.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.braralio.radio.Radio257847.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.braralio.radio.Radio257847.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshNowPlayingUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves list position and playback state each time the screen leaves the foreground;
     * refreshPlaylistView restores the position.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // save playback
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Marks that an instance is being retained across a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores three values in one commit. The first is the first fully visible row; the layout
     * manager returns -1 when none is fully visible, and the method then stores 0. The other two
     * are the playlist's player state name and its current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = 0;
            int completelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (completelyVisibleItemPosition != -1) {
                listIndex = completelyVisibleItemPosition;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving. The
     * method also cancels the cache sync, unbinds both services and unregisters the receivers.
     * Cached views are dropped so they are looked up again on return.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // save playlist
        if (playlistExpandable && !Radio257847_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is reset only here, once a bind has completed.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // With trackTitleView null, the next refreshNowPlayingUi sets the title again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The manager takes the playlist from its static current playlist, not from the intent, so it
     * is set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.braralio.radio.Radio257847.PlaylistManager.action.SAVE",
                null, this, Radio257847_PlaylistManager.class);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257847_playlist.json");
        Radio257847_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Cancels any info fetch and stops the blink timer, so they stop working on this screen's
     * views once it is gone.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTaskRef != null) {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }
        trackInfoItem = null;

        // clear activity-specific data
        if (blinkController != null) {
            blinkController.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves what onCreate reads back under the same keys. The scroll offset is captured only while
     * the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Managed dialogs: 2 is the track-info dialog built around trackInfoView, and 3 is an
     * indeterminate progress dialog shown while info is fetched. onPrepareDialog fills or starts
     * them, and it runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        case 2:
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                     .setCancelable(true)
                     .setView(trackInfoView)
                     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int which) {
                             // Clearing the flag keeps a later recreation from treating the dialog
                             // as open.
                             showingTrackInfo = false;
                         }
                     })
                     .setOnCancelListener(new DialogInterface.OnCancelListener() {
                         public void onCancel(DialogInterface dialog) {
                             showingTrackInfo = false;
                         }
                     })
                     .create();
        }
        case 3:
        {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                // Cancelling stops the task and discards dialog 3, so the next request builds a
                // new one.
                public void onCancel(DialogInterface dialogInterface) {        
                    if (trackInfoTaskRef != null) {
                        trackInfoTaskRef.cancel(true);
                        trackInfoTaskRef = null;
                        trackInfoItem = null;
                        removeDialog(3);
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
     * Prepares the managed dialogs each time they are shown. For id 2 the text fields are filled
     * from the trackInfo fields. For id 3 the fetch is started here, so each showDialog(3) starts
     * a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {

        case 2:
            // Each section's heading, divider and text are shown or hidden together, depending on
            // whether its value is non-empty.
            if (this.showingTrackInfo && trackInfoView != null) {

                TextView tvTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tvTitle != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    tvTitle.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));    
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artistText != null) { artistText.setVisibility(View.GONE); }
                }
                
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                    if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                    if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if (albumText != null) { albumText.setVisibility(View.GONE); }
                }
                
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                    if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                    if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if (yearText != null) { yearText.setVisibility(View.GONE); }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                    if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                    if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                }
            }
            break;

        // Chooses how to fetch details for trackInfoItem. No item posts an error toast. A stream
        // is queried by StreamInfoTask unless its uri matches lastBadHtml, in which case it is
        // shown with empty stream info. An asset file goes to AssetInfoTask, and any other file to
        // RemoteInfoTask. Each task reports to a listener object built with this activity and the
        // item.
        case 3: // load track info dialog

            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem == null) {
                if (handler != null) {
                    // There was no track to get information for, so close the progress dialog
                    // and tell so with a toast
                    handler.post(new Radio257847TrackInfoErrorToast(this));
                }

            } else if (audioItem.type.isStream()) {
                if (isNewBadHtml(audioItem.uri)) {
                    this.trackInfoItem = audioItem;
                    StreamInfoTask.ResultListener callback = new Radio257847StreamInfoListener(this, audioItem);
                    StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                    trackInfoTaskRef = streamInfoTask;
                    streamInfoTask.execute(audioItem.uri);
                } else {
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                }
            } else {
                this.trackInfoItem = audioItem;
                TrackInfoCallback callback = new Radio257847TrackInfoCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    trackInfoTaskRef = assetInfoTask;
                    try {
                        // the asset path includes the playlist folder, if there is one
                        String filePath = audioItem.uri;
                        // Asset path example: folder "songs" and uri "a.mp3" give "songs/a.mp3". A
                        // null or empty folder leaves the uri unchanged.
                        String audioFolder = playlist != null ? playlist.folder : null;
                        if (audioFolder != null) {
                            if (!"".equals(audioFolder)) {
                                filePath = audioFolder + "/" + filePath;
                            }
                        }

                        // openFd throws IOException when the asset is absent or cannot be opened
                        // as a descriptor, for example when it is stored compressed. The fetch
                        // state is then cleared and a fallback runnable is posted.
                        AssetFileDescriptor fd = getAssets().openFd(filePath);
                        assetInfoTask.execute(fd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTaskRef = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio257847TrackInfoFallback(this, audioItem));
                        }
                    }
                } else {
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                    trackInfoTaskRef = remoteInfoTask;
                    remoteInfoTask.execute(audioItem.uri);
                }
            }
            break;
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the name is empty. Otherwise the service maps
     * the file name to a path, which is then checked on disk.
     */
    private boolean cachedFileExists(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * Ends a fetch. The task and item are cleared at once, and the dialog work is posted to
     * handler so it runs on the handler's thread. The posted work removes the progress dialog,
     * rebuilds the info fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTaskRef = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String shoutcastStr;
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String br = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes the item title, a blank
                        // line, then the song title, for example "Station", "", "Song"; otherwise
                        // it is just the item title.
                        trackInfoTitle = (shoutcastInfo.getSongTitle().length() > 0) ? audioItem.title + br + br + shoutcastInfo.getSongTitle() : audioItem.title;
                        // A status other than 0 reads as online; the remaining lines show listener
                        // counts and bitrate through formatted string resources.
                        shoutcastStr = getString(shoutcastInfo.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline) + br
                            + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + br
                            + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + br
                            + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + br
                            + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcastStr = "";
                    }
                    trackInfoShoutcast = shoutcastStr;
                    // Stream details carry no artist, album or year, so those sections end up
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Play sends the playlist's current index, or 0 without a playlist, to the service. Previous
     * and next go through the service only when it is playing this list; otherwise they move this
     * screen's playlist cursor and redraw the list. The shuffle indicator toggles between the two
     * modes with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        switch(v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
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
                // isPlayingThisPlaylist also guarantees that audioService is not null.
                if (isPlayingThisPlaylist()) {
                    // If playing this list, let the service change the track
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    // update the playlist object but don't send to service
                    if (playlist != null) {
                        playlist.previous();
                        // Redrawing lets rows that depend on the current index show the new
                        // position.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    // update the playlist object but don't send to service
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                switch (Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                break;
        }
    }

    /**
     * Decodes the context entries: the item id is a track position and the group id is the action.
     * Most branches return true even when nothing could be done, so the selection counts as
     * handled. An item id of -1 goes straight to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The item is stored for onPrepareDialog, which starts the fetch when dialog 3 is shown.
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isStream();
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
        // Ringtone, notification and alarm each go through the write-settings screen first when
        // that access is missing, then through the storage permission.
        case 1:
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(1, itemId);
                } else {
                    requestWriteSettingsPermission(1, itemId);
                }
            }
            return true;
        case 2:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(2, itemId);
                } else {
                    requestWriteSettingsPermission(2, itemId);
                }
            }
            return true;
        case 3:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(3, itemId);
                } else {
                    requestWriteSettingsPermission(3, itemId);
                }
            }
            return true;
        case 4:
            // Shares a line built by getShareText as plain text through ACTION_SEND; without a
            // playlist or item, a toast explains why nothing was shared.
            if (shareMenuEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        String shareText = getShareText(audioItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, StationNames.getName(this, appColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            return true;
        // Download and play: a play intent for this track is wrapped in a PendingIntent and handed
        // to the cache service, which can fire it when the download finishes. A second
        // PendingIntent carries a load request so the playlist can be reloaded from its file. Only
        // cacheable non-stream items qualify.
        case 11:
            // download and play when done
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                    // Fresh request codes from IdGenerator keep these PendingIntents apart. The
                    // system treats two PendingIntents with the same request code and equal
                    // action, data and component as one, whatever their extras.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.braralio.radio.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio257847_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.braralio.radio.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio257847_PlaylistManager.createLoadIntent(this, "Radio257847_playlist.json");
                    playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoplayIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // When the cache service is not bound, the same request goes out by intent
                    // with the autoplay flag set.
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.braralio.radio.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.braralio.radio.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(downloadIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
            return true;
        // Download only: the item is queued on the bound service, or sent by intent with autoplay
        // off.
        case 12:
            // download only
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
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
            return true;
        // Cancels a download; this needs the bound cache service.
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                    return true;
                }
            }
            return true;
        // Groups 14 and 15 both play the selected track.
        case 14:
        case 15:
            playTrack(itemId);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        // Pause and stop act only when the service plays this list and the chosen row is its
        // current track.
        case 16:
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                return true;
            }
            return true;
        case 17:
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return true;
            }
            return true;
        // When the row is the current track of this list, playback is reset and the cached
        // progress of its uri is set to 0. For other rows only the progress is reset, which needs
        // the cache service. The list is redrawn after a change.
        case 18:
            if (audioService != null && playlist != null) {
                boolean removed = false;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.reset();
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                    }
                    removed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                    removed = true;
                }
                if (removed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
        // Deletes the cached file through the bound service, or by intent when the service is not
        // bound.
        case 19:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    if (audioCacheService != null) {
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
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * When enabled, share is pinned to the action bar with its icon; otherwise it is removed. The
     * refresh item is kept only when needRefreshAction holds. It is remembered so the refresh
     * animation can expand it, and a request deferred in progressWhenReady is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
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
            MenuItem refreshItem = menu.findItem(R.id.refresh);
            refreshMenuItem = refreshItem;
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share builds its text from what the service is playing: the now-playing text, unless it is
     * empty or the no_track string, followed by the uri when that is shareable. Without an active
     * service it uses the playlist's current item, and the station name is the last fallback.
     * Refresh saves the list position and expands the playlist from resources again. Items not
     * marked handled go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.share:
        {
            String currentTrackTitle = "";
            if (audioService != null && audioService.isActive()) {
                String serviceTrackTitle = audioService.getNowPlayingText();
                if (serviceTrackTitle != null) {
                    // Example: now playing "Song" becomes the listening_to string filled with
                    // "Song"; for a shareable uri, a space and the uri follow.
                    if (serviceTrackTitle.length() > 0 && !serviceTrackTitle.equals(getString(R.string.no_track))) {
                        currentTrackTitle = getString(R.string.listening_to, serviceTrackTitle);
                    }
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.hasShareableUri()) {
                        // for URLs, append url to description
                        if (currentTrackTitle.length() > 0) {
                            currentTrackTitle += " ";
                        }
                        currentTrackTitle += audioItem.uri;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                currentTrackTitle = getShareText(audioItem);
            }

            // fall back to the station name
            if (currentTrackTitle.length() == 0) {
                currentTrackTitle = getString(R.string.listening_to,
                        StationNames.getName(this, appColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, currentTrackTitle);
            startActivity(intent);
            handled = true;
            break;
        }
        case R.id.goto_current_track:
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.refresh:
        {
            savePlaybackState();
            loadDefaultPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Loads the content ad again when the base class reports a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout topLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, topLayout);
    }

    //=====================================================================================================
    //  Service and Receiver classes
    //=====================================================================================================

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service from the binder, marks it bound and refreshes the UI; a paused service
        // on this list restarts the blink. A service with an empty list gets this screen's
        // playlist. A service with a matching list has its instance adopted here, so both share
        // the current index. Any pending autoplay then starts.
        public void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef is read with get(), so the result can be null; each following use checks
            // audioService.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            refreshNowPlayingUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // the service has no playlist yet, so hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    boolean sameList = playlist.matches(servicePlaylist);
                    if (sameList) {
                        // If the playlists are the same, use the service's instance, so the current track is known.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter follows the adopted instance, so its rows reflect the
                        // service's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    // If autoplay was requested, begin playback, or switch tracks, starting from 0
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    //****************************************************************************************
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this screen's playlist.
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.braralio.radio.broadcast.STATE_CHANGED".equals(action)) {
                    String playerStateStr = intent.getStringExtra("com.braralio.radio.extra.STATE");
                    intent.getIntExtra("com.braralio.radio.extra.PLAYER_TYPE", 0);
                    // A missing or unknown STATE extra makes valueOf throw.
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateStr);
                    switch (playerState) {
                    // Preparing shows the new title and the pause button, stops the blink with the
                    // time visible, and resets the time and the seek bar.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController!=null) {
                            if (currentTimeView!=null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets the seek bar and time, shows play, and stops the blink. It
                    // clears the title unless the title already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the now-playing display and stops the blink.
                    case Playing:
                        refreshNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                    }
                    // Rows are redrawn after each state change so they can reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.braralio.radio.broadcast.POSITION_CHANGED".equals(action)) {
                    int currentTime;
                    if (seekBar != null) {
                        currentTime = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentTime);
                        setTimeText(TimeFormatter.format(currentTime));
                    } else {
                        currentTime = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(currentTime));
                    }
                } else if ("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track. A non-empty text received while the service is
                    // stopped blanks the title, unless the title already reads no_track.
                    String text = intent.getStringExtra("com.braralio.radio.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.braralio.radio.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.braralio.radio.broadcast.ERROR".equals(action)) {
                    // An error replaces the title with the service's message.
                    String errorMessage = intent.getStringExtra("com.braralio.radio.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    //****************************************************************************************
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives the ringtone service's result broadcasts; neither result changes the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.braralio.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.braralio.radio.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    //****************************************************************************************
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // nothing to do
        }
    }

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        // On connection the service first switches to the shared "audio_cache.dat" index, then
        // calls mergeAndDelete with this screen's own "Radio257847_cache.dat" once that index is
        // selected.
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            audioCacheBound = true;

            audioCacheService.changeCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio257847_cache.dat");
        }

        // Clears the bound flag and the pending cache task; audioCacheService itself is left as it
        // is.
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;

            pendingCacheTask = null;
        }
    };

    // Keeps the current track of the service when a freshly loaded playlist replaces the service's one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs only with a bound service and a new list. A service without a playlist simply
        // receives the new one. When the service's list is another instance, it must match the new
        // list; otherwise the method returns and the service keeps its own. Otherwise the current
        // track index is carried over, the service's player state is copied, and the new list is
        // handed to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // If the service's own index is -1 or no longer points at the item it is
                    // playing, the item is looked up in the new list, first by item and then by
                    // uri; an item found at 5, say, makes 5 the new current index. An index that
                    // is not valid in the new list is not applied.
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
            audioService.playerType = 3;
        }
    }

    //****************************************************************************************
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's answers. A loaded list replaces this screen's playlist, gets
         * repeat OFF and the stored shuffle mode, and is then synced to the service, shown and
         * saved. NOT_LOADED falls back to expanding from resources. EXPANDED does the same as
         * loaded, without the save, and stops the refresh animation. ERROR stops the animation
         * only for an expansion error.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.braralio.radio.Radio257847.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the playlist is replaced, because it compares the service's
                // list with the old one.
                boolean bindingToServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // grab the playlist from the playlist manager, instead of rebinding to the intent result
                Playlist newPlaylist = Radio257847_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs first, so refreshPlaylistView's autoplay check
                    // compares against the list the service then holds.
                    syncServicePlaylist(playlist);

                    // update the ListView
                    refreshPlaylistView();

                    // save our copy of the playlist with defaults
                    savePlaylist();

                    if (bindingToServicePlaylist) {
                        // assign the service's playlist, so tracking is consistent throughout the app
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshNowPlayingUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.braralio.radio.Radio257847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                loadDefaultPlaylist();
            } else if ("com.braralio.radio.Radio257847.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean bindingToServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // grab the playlist from the playlist manager, instead of rebinding to the intent result
                Playlist newPlaylist = Radio257847_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // update the ListView
                    refreshPlaylistView();

                    if (bindingToServicePlaylist) {
                        // assign the service's playlist, so tracking is consistent throughout the app
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stopped even when the manager returned no playlist, so the animation does not
                // keep running.
                stopRefreshAnimation();
            } else if ("com.braralio.radio.Radio257847.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.braralio.radio.Radio257847.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.STATUS");
                if (status == null) return;
                // A status name the enum does not know makes valueOf throw.
                PlaylistStatus state = PlaylistStatus.valueOf(status);
                switch (state) {
                case ERROR_EXPANDING:
                    stopRefreshAnimation();
                    break;
                case ERROR_LOADING:
                    // nothing to do
                    break;
                case ERROR_SAVING:
                    // nothing to do
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and for the ringtone slot a device that reports telephony. Each failure shows a
     * toast and stops. On success the item, asset folder and type go to SetRingtoneService, whose
     * result broadcasts reach SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(Radio257847.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item != null) {
                if (item.type.isStream()) {
                    Toast.makeText(Radio257847.this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Radio257847.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.braralio.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(Radio257847.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio257847.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this screen are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Builds "title (album, artist, year) uri", leaving out empty parts, and the brackets too when
     * all three are empty; the uri is added only when hasShareableUri. Example: title "Song",
     * artist "Band", year "1999" and no album give "Song (Band, 1999)". Without a title the uri
     * alone is used. The result is always wrapped in the listening_to string.
     */
    private String getShareText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                shareText = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean isAlbum = album != null && album.length() > 0;
                boolean isArtist = artist != null && artist.length() > 0;
                boolean isYear = year != null && year.length() > 0;
                if (isAlbum || isArtist || isYear) {
                    shareText += " (";
                    if (isAlbum) {
                        shareText += album;
                        if (isArtist) {
                            shareText += ", " + artist;
                        }
                        if (isYear) {
                            shareText += ", " + year;
                        }
                    } else if (isArtist) {
                        shareText += artist;
                        if (isYear) {
                            shareText += ", " + year;
                        }
                    } else if (isYear) {
                        shareText += year;
                    }
                    shareText += ")";
                }
                if (item.hasShareableUri()) {
                    // for URLs, append url to description
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                // In case title is lacking, use filename
                shareText = item.uri;
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    //****************************************************************************************
    // Brings the cache states of the playlist items in line with the cached files and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * The task works on the activity through this reference, reading its playlist and both
         * services.
         */
        Radio257847 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            // Reconciles each playlist entry's cache record with the files on disk and with the
            // player's state. It returns true when any record changed, so onPostExecute redraws
            // the list. The loops stop early once the task is cancelled. Without a bound cache
            // service nothing is checked.
            Playlist playlist = activity.playlist;
            boolean result = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean keepCachedOffline = CacheSettings.isCacheEnabled();
                boolean autoStartDownloads = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean matchesCurrentPlayingItem = item.matches(currentItem);
                            if (activity.audioCacheService.containsItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
                                // An entry marked downloaded stays so only while caching is
                                // enabled and its file still exists.
                                if (cacheItem.downloaded) {
                                    if (!(keepCachedOffline && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(itemUrl, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCachedOffline && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                // The entry's state then decides the next step. With automatic
                                // downloads on, queued cacheable non-stream items are handed to
                                // the download queue. PLAYING or STREAMING entries that are not
                                // the service's current item on this list become STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoStartDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !matchesCurrentPlayingItem)) {
                                    // the player has moved on from this item
                                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // mirror the player state on the item that is currently playing
                            if (sameList && matchesCurrentPlayingItem) {
                                CacheItem.CacheState newState;
                                // Playing maps to STREAMING or PLAYING and paused maps to PAUSED;
                                // any other player state leaves the entry unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(itemUrl, newState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded flags and DOWNLOADED states
                    // are reconciled, by the same rules as above.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (activity.audioCacheService.containsItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
                                if (cacheItem.downloaded) {
                                    if (keepCachedOffline && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(itemUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCachedOffline && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return result;
        }

        @Override
        protected void onCancelled() {
            // nothing to do
        }

        /**
         * Runs on the main thread after doInBackground, which returns a Boolean on every path. The
         * list is redrawn only when something changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object data) {
            Boolean itemsChanged = (Boolean)data;
            if (!isCancelled() && itemsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
