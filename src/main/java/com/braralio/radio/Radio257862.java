/*
 * Implements a radio playlist screen that lists tracks in a RecyclerView, drives playback through
 * a bound AudioService, and keeps download state in sync through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays, or loaded or expanded by the playlist
 * manager service, whose results come back as local broadcasts to PlaylistManagerReceiver.
 * AudioServiceReceiver turns the playback service's state, position, title and error broadcasts
 * into updates of the play and pause buttons, the seek bar, the elapsed time text and the track
 * title. Services are bound and receivers registered in onStart and released in onStop, so the
 * playback and cache references can only be relied on between those two calls. Shuffle and repeat
 * choices go to a named SharedPreferences file, while scroll position and player state go to the
 * activity's private preferences.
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
 * Acts as the click listener for the transport buttons, and as the row-click and context-menu
 * listener that PlaylistAdapter calls back into.
 */
public class Radio257862
extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener {

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister all three
     * receivers, so it must be set before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Receives the playback service's local broadcasts and mirrors them onto the transport
     * controls, the time text and the track title.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts are dropped when no service is bound or when the service is playing a
            // list that does not match this screen's playlist, so playback started from another
            // screen leaves these controls alone.
            if (Radio257862.this.isPlayingCurrent() == false) {
                return;
            }

            if ("com.braralio.radio.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.braralio.radio.extra.STATE");
                intent.getIntExtra("com.braralio.radio.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the STATE extra is missing, so the service must always
                // send a valid name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // While a track is preparing, the pause button is shown, blinking stops with
                    // the time left visible, and the seek bar and time text go back to zero.
                    case Preparing:
                        Radio257862.this.updatePlayPauseButtons(true);

                        if (Radio257862.this.audioService != null) {
                            Radio257862.this.setTrackTitle(Radio257862.this.audioService.getNowPlayingText());
                        }
                        if (Radio257862.this.blinker != null && Radio257862.this.timeCurrent != null) {
                            Radio257862.this.blinker.stop();
                            Radio257862.this.timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (Radio257862.this.seekBar != null) {
                            Radio257862.this.seekBar.setProgress(0);
                        }
                        Radio257862.this.setTimeText("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackUi also schedules progressUpdater, which from here on
                        // moves the time text forward once a second while the service reports it
                        // is playing.
                        Radio257862.this.refreshPlaybackUi();
                        Radio257862.this.updatePlayPauseButtons(true);
                        if (Radio257862.this.blinker != null && Radio257862.this.timeCurrent != null) {
                            Radio257862.this.blinker.stop();
                            Radio257862.this.timeCurrent.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here before it is
                        // reset to zero.
                        if (Radio257862.this.seekBar == null) {
                            Radio257862.this.seekBar = (SeekBar) Radio257862.this.findViewById(R.id.seekbar);
                        }
                        if (Radio257862.this.seekBar != null) {
                            Radio257862.this.seekBar.setProgress(0);
                        }
                        Radio257862.this.setTimeText("0:00");

                        Radio257862.this.updatePlayPauseButtons(false);
                        if (Radio257862.this.blinker != null && Radio257862.this.timeCurrent != null) {
                            Radio257862.this.blinker.stop();
                            Radio257862.this.timeCurrent.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless it already shows the no_track placeholder,
                        // so the placeholder stays visible after a stop while any real track title
                        // is removed.
                        if (Radio257862.this.statusText != null &&
                            Radio257862.this.statusText.equals(Radio257862.this.getString(R.string.no_track)) == false) {
                            Radio257862.this.setTrackTitle("");
                        }
                        break;
                    // Pausing starts the blinker, which makes the elapsed time text flash until
                    // the next Preparing, Playing or Stopped broadcast stops it.
                    case Paused:
                        Radio257862.this.updatePlayPauseButtons(false);
                        if (Radio257862.this.blinker != null) {
                            Radio257862.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows so that per-row playback indicators follow
                // the service; recycler is set in onCreate and is not null-checked here.
                RecyclerView.Adapter adapter = Radio257862.this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.braralio.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio257862.this.seekBar != null) {
                    // The same position value feeds both the seek bar progress and TimeFormatter,
                    // so the seek bar range must use the same units the service sends.
                    int seekPos = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
                    Radio257862.this.seekBar.setProgress(seekPos);
                    Radio257862.this.setTimeText(TimeFormatter.format(seekPos));
                }
                else {
                    int seekPos = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
                    Radio257862.this.setTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.braralio.radio.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no_track placeholder. When the service is
                // stopped, any other text is replaced by an empty title, unless the title already
                // shows the placeholder.
                if (text == null || text.length() == 0) {
                    text = Radio257862.this.getString(R.string.no_track);
                }
                else if (Radio257862.this.audioService != null && Radio257862.this.audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (Radio257862.this.statusText != null && Radio257862.this.statusText.equals(Radio257862.this.getString(R.string.no_track)) == false) {
                        text = "";
                    }
                }
                Radio257862.this.setTrackTitle(text);
            }
            else if ("com.braralio.radio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.braralio.radio.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without a message leaves
                // the current title as it is.
                String text = intent.getStringExtra("com.braralio.radio.extra.ERROR_MESSAGE");
                if (text != null) {
                    Radio257862.this.setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Set to a new receiver in onStart and back to null in onStop, so it is non-null exactly while
     * the receiver is registered.
     */
    private AudioServiceReceiver audioReceiver;

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.braralio.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.braralio.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Handles the playlist manager's results for load, expand, save and error, and makes each new
     * list the activity's playlist.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.braralio.radio.Radio257862.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before this.playlist is replaced, because after the swap matches would
                // compare the service against the new list. A service that has no playlist yet
                // counts as playing this one, so it adopts the loaded list below.
                boolean playingPlaylist = false;
                if (Radio257862.this.audioService != null && (Radio257862.this.audioService.getPlaylist() == null
                 || Radio257862.this.audioService.getPlaylist().matches(Radio257862.this.playlist))) {
                    playingPlaylist = true;
                }

                // A freshly loaded list always starts with repeat OFF, and its shuffle mode is
                // taken from getPlayOrder, overriding whatever the loaded file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio257862.this.getPlayOrder();
                Playlist list = Radio257862_PlaylistManager.getCurrentPlaylist();
                if (list != null) {

                    Radio257862.this.playlist = list;
                    Radio257862.this.playlist.repeatMode = repeatMode;
                    Radio257862.this.playlist.shuffleMode = shuffleMode;

                    // syncWithService runs before the adapter is refreshed, so the rows are drawn
                    // with the service's current track index already copied into the new list.
                    Radio257862.this.syncWithService(Radio257862.this.playlist);

                    Radio257862.this.refreshAdapter();
                    // Writing the list back also makes it the manager's current playlist, because
                    // savePlaylist sets it before it starts the save request.
                    Radio257862.this.savePlaylist();

                    if (playingPlaylist) {
                        // playingPlaylist can only be true when audioService was non-null, so this
                        // dereference cannot hit a null service.
                        Radio257862.this.audioService.setPlaylist(Radio257862.this.playlist);
                        Radio257862.this.audioService.playerType = 3;
                    }

                    Radio257862.this.refreshPlaybackUi();

                    // If the service is paused on this list, the time text resumes blinking,
                    // because the new list brings no Paused broadcast of its own.
                    if (Radio257862.this.audioService != null && Radio257862.this.isPlayingCurrent()
                     && Radio257862.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        if (Radio257862.this.blinker != null) {
                            Radio257862.this.blinker.start();
                        }
                    }

                }
            }
            else if ("com.braralio.radio.Radio257862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is rebuilt from resource arrays.
                // The expansion answers with PLAYLIST_EXPANDED or an ERROR broadcast.
                Radio257862.this.expandPlaylist();
            }
            else if ("com.braralio.radio.Radio257862.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as PLAYLIST_LOADED, but without savePlaylist, because the expand
                // request asked the manager to save after expanding.
                boolean playingPlaylist = false;
                if (Radio257862.this.audioService != null && (Radio257862.this.audioService.getPlaylist() == null
                 || Radio257862.this.audioService.getPlaylist().matches(Radio257862.this.playlist))) {
                    playingPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio257862.this.getPlayOrder();
                Playlist list = Radio257862_PlaylistManager.getCurrentPlaylist();
                if (list != null) {

                    Radio257862.this.playlist = list;
                    Radio257862.this.playlist.repeatMode = repeatMode;
                    Radio257862.this.playlist.shuffleMode = shuffleMode;

                    Radio257862.this.syncWithService(Radio257862.this.playlist);

                    Radio257862.this.refreshAdapter();

                    if (playingPlaylist) {
                        Radio257862.this.audioService.setPlaylist(Radio257862.this.playlist);
                        Radio257862.this.audioService.playerType = 3;
                    }

                }

                // The refresh spinner is collapsed even when the manager returned no list, so a
                // finished expansion never leaves it running.
                Radio257862.this.hideRefreshAction();
            }
            else if ("com.braralio.radio.Radio257862.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.braralio.radio.Radio257862.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusStr = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws for a status name the enum does not contain, so the manager
                    // must send one of PlaylistStatus's names.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING:{
                            // Only an expansion failure collapses the refresh spinner, because
                            // only expandPlaylist starts it.
                            Radio257862.this.hideRefreshAction();
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True while the track info dialog is showing; the dialog's OK and cancel handlers set it back
     * to false, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView, read in onSaveInstanceState and applied by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before showDialog(3), read by
     * onPrepareDialog, and cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares stream URIs against this value, and a match skips the stream info fetch.
     * It is volatile so that a write made on a worker thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    private CacheTask pendingTask;

    /**
     * Result of Playlist.isExpandable. It decides whether the list goes through the manager
     * service, whether onRestart re-reads it, and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshAdapter or onServiceConnected plays track 0; onCreate sets it to false,
     * and both consumers reset it after use.
     */
    private boolean autoPlayPending;
    private boolean paused;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 marks it as unset; onCreate replaces it with StationNames.getDefaultId, and the share
     * actions pass it to StationNames.getName for the fallback text.
     */
    int accentColor = -1;

    /**
     * The refresh menu item, or null before the menu exists or when the refresh entry was removed;
     * updateRefreshMenu and hideRefreshAction check it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show the refresh spinner that came before the menu existed, so
     * onCreateOptionsMenu can replay it; it is saved across recreation.
     */
    private boolean startProgress;
    /**
     * Keeps the refresh entry in the options menu; it is set when the list is expandable and saved
     * across recreation.
     */
    private boolean needRefresh;

    /**
     * The last text put into the title view, kept even when the view is missing. It is saved and
     * restored so that a recreated screen shows the same title.
     */
    private String statusText;

    private Playlist playlist;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * serviceBound turns true in onServiceConnected. serviceBinding marks a bindService call still
     * waiting to connect, so onStart does not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;

    private TextView trackTitle;

    private SeekBar seekBar;

    private TextView timeCurrent;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds; ringtone,
     * notification and alarm start false, so those entries stay hidden.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareAction = true;

    /**
     * Menu group id and track index held while a permission dialog or the settings screen is open;
     * -1 means nothing is pending. The group id is also the request code passed to
     * requestPermissions.
     */
    private int pendingPermissionA = -1;
    private int pendingPermissionB = -1;

    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so rapid mode changes replace the text of the toast already on
     * screen instead of queueing new ones.
     */
    private Toast toast = null;
    /**
     * Color applied to the control icons and texts; applyToolbarTheme overwrites it from the theme
     * or from the toolbar swatch.
     */
    private int toolbarTheme = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;

    /**
     * Flipped on every blinker tick. Starting from false, the first tick hides the time text, the
     * second shows it, and so on.
     */
    private boolean blinkVisible = false;

    /**
     * Created when the activity is constructed, so its posts run on the main thread; showTrackInfo
     * and the info task fallbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();

    /**
     * onStop cancels a running sync task here and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Static, so one checker serves every instance of this activity for the isParentReachable
     * check.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is used
     * once, by refreshAdapter or onServiceConnected, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    // toggles the elapsed time display while playback is paused
    private BlinkTimer blinker = new BlinkTimer(
        new Runnable() {

            @Override
            public final void run() {
                // Toggles between VISIBLE and INVISIBLE rather than GONE, so the time text keeps
                // its space and the layout does not jump while it blinks.
                if (timeCurrent != null) {
                    if (blinkVisible) {
                        timeCurrent.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrent.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );

    /**
     * Builds the share sentence for an item. For title "Song", artist "A", no album and year
     * "1999", the text is "Song (A, 1999)", followed by a space and the URI when it is shareable,
     * and is then wrapped in the listening_to format.
     */
    private String buildListeningText(AudioItem item) {

        String retval = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {

                String artistText = item.artist;
                String albumText = item.album;
                String yearText = item.year;
                boolean hasArtist = (artistText != null && artistText.length() > 0);
                boolean hasAlbum = (albumText != null && albumText.length() > 0);
                boolean hasYear = (yearText != null && yearText.length() > 0);
                retval = item.title;
                // The parentheses are added only when at least one of artist, album and year is
                // present; the items found are joined with ", " in that fixed order.
                if (hasArtist || hasAlbum || hasYear) {

                    retval += " (";
                    if (hasArtist) {
                        retval += artistText;
                        if (hasAlbum) {
                            retval += ", " + albumText;
                            if (hasYear) {
                                retval += ", " + yearText;
                            }
                        }
                        else if (hasYear) {
                            retval += ", " + yearText;
                        }
                    }
                    else if (hasAlbum) {
                        retval += albumText;
                        if (hasYear) {
                            retval += ", " + yearText;
                        }
                    }
                    else if (hasYear) {
                        retval += yearText;
                    }
                    retval += ")";
                }

                if (item.hasShareableUri()) {
                    if (retval.length() > 0) {
                        retval += " ";
                    }

                    retval += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                retval += item.uri;
            }
        }

        // Even a null item reaches this line, giving the listening_to format with an empty
        // argument.
        retval = getString(R.string.listening_to, retval);
        return retval;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257862_activity_title);
    }

    /**
     * Lower-cases "Radio" and appends "_event", so the result is always "radio_event".
     */
    private static String analyticsEventName() {
        String retval = "Radio";
        retval = retval.toLowerCase() + "_event";
        return retval;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String retval = "Radio";
        return retval;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Null or empty text shows nothing, which is why menu-driven mode changes, which pass null,
     * change the mode silently.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the repeat mode to the service and to the local list, and stores its name under
     * REPEAT_MODE; commit writes synchronously before the toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        showToast(toastText);
    }

    /**
     * A named preference file separate from the activity-private file that savePreferences uses,
     * so shuffle and repeat choices are kept apart from scroll and track state.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.braralio.radio.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Resolves the play order in this sequence: stored PLAYLIST_MODE, then the local list's mode,
     * then the service's mode, then SEQUENTIAL. If the local list exists but its mode is null,
     * null is returned.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode retval = null;
        SharedPreferences prefs = getPrefs();
        String modeName = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null) {
            // valueOf throws when the stored name is no longer an enum constant, so renaming a
            // ShuffleMode constant breaks preferences already stored.
            retval = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (retval == null) {
            if (playlist != null) {
                retval = playlist.shuffleMode;
            }
            else if (audioService != null) {
                retval = audioService.getShuffleMode();
            }
            else {
                retval = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return retval;
    }

    /**
     * Sets the mode on both the local list and the service's list, which may be the same object
     * after onServiceConnected, and then stores the choice under PLAYLIST_MODE.
     */
    private void setPlayOrder(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioList = null;
        if (audioService != null) {
            audioList = audioService.getPlaylist();
        }
        if (audioList != null) {
            audioList.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        showToast(toastText);
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the list's
     * player state and current index. onPause calls it, and so does refresh, so refreshAdapter can
     * scroll back.
     */
    private void savePreferences() {
        if (layoutManager == null) {
            return;
        }

        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == RecyclerView.NO_POSITION) {
            pos = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", pos);
                if (playlist != null) {
                    ed.putString("playerState", playlist.playerState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    /**
     * The current playlist is set on the manager before the SAVE intent is started, because the
     * intent carries only the file name and the service saves whatever list is current.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.braralio.radio.Radio257862.PlaylistManager.action.SAVE",
                null,
                Radio257862.this, Radio257862_PlaylistManager.class);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME",
                "Radio257862_playlist.json");

        Radio257862_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * maxAgeMillis of 0 or one day goes to the manager in the intent; the outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.braralio.radio.Radio257862.PlaylistManager.action.LOAD",
            null, this, Radio257862_PlaylistManager.class);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257862_playlist.json");
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * False when the cache service is not bound or the name is null or empty, so an unbound cache
     * counts every downloaded file as missing.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // carries the service's current track and state over to a freshly loaded list
    private void syncWithService(Playlist list) {
        if (audioService != null && list != null) {
            Playlist audioList = audioService.getPlaylist();
            if (audioList != null) {
                // When the service already holds this exact list object, index reconciliation is
                // skipped and only the player state is copied.
                if (audioList != playlist) {
                    // A service list with other contents means the service is playing something
                    // else, so the new list is not handed to it.
                    if (audioList.matches(list) == false) {
                        return;
                    }
                    int audioTrack = audioList.getCurrentIndex();
                    // The service list's index is distrusted when it is -1 or points at a
                    // different item than the one playing. The playing item is then looked up in
                    // the new list, first by item and then by URI; for example, a reordered list
                    // finds it at its new index.
                    if (audioTrack == -1 ||
                        audioList.getItem(audioTrack).matches(audioService.getCurrentItem()) == false) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            audioTrack = list.indexOf(audioItem);
                            if (audioTrack == -1) {
                                audioTrack = list.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            audioTrack = -1;
                        }
                    }
                    // An index that is not valid for the new list, such as -1 when the item is
                    // gone, leaves the list's own current index unchanged.
                    if (list.isValidIndex(audioTrack)) {
                        list.setCurrentIndex(audioTrack);
                    }
                }

                list.playerState = audioService.getState();
            }

            // Reached both when the service had no list and when the lists match, so the service
            // then plays from the new list object.
            audioService.setPlaylist(list);
            audioService.playerType = 3;
        }
    }

    /**
     * Reconciles cache entries with files on disk and with the current playback state off the main
     * thread, then redraws rows on the UI thread. host must be assigned before execute, because
     * doInBackground dereferences it.
     */
    final class CacheSyncTask
    extends AsyncTask {

        Radio257862 host;

        @Override
        protected final Object doInBackground(Object[] objects) {

            boolean updateAdapter = false;

            if (host.playlist != null && host.audioCacheService != null) {

                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (host.audioService != null) {

                    boolean playingList = host.playlist.matches(host.audioService.getPlaylist());
                    // When the service plays another list, currentTrack is the empty placeholder
                    // item, and isCurrentTrack below is computed against that placeholder.
                    AudioItem currentTrack = (playingList)
                        ? host.audioService.getCurrentItem()
                        : AudioItem.empty();

                    int trackCount = host.playlist.size();
                    for (int trackNum = 0; trackNum < trackCount; trackNum++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = host.playlist.getItem(trackNum);
                        if (item != null) {

                            String id = item.uri;
                            boolean isCurrentTrack = item.matches(currentTrack);

                            if (host.audioCacheService.containsItem(id)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(id);
                                // An entry marked downloaded whose file is gone, or whose cache is
                                // disabled, loses its downloaded flag.
                                if (cacheItem.downloaded) {
                                    boolean cacheAvailable = cacheEnabled && host.isCachedFileAvailable(cacheItem.fileName);
                                    if (cacheAvailable == false) {
                                        host.audioCacheService.setDownloaded(id, false);
                                        updateAdapter = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheAvailable = cacheEnabled && host.isCachedFileAvailable(cacheItem.fileName);
                                    if (cacheAvailable) {
                                        host.audioCacheService.setDownloaded(id, true);
                                    } else {
                                        host.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    updateAdapter = true;
                                }

                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // With auto download on, QUEUED entries are queued again, except
                                // live streams and items that are not cacheable.
                                if (downloadEnabled == true && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && item.type.isLiveStream() == false) {
                                        host.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) {
                                    if (playingList == false || isCurrentTrack == false) {
                                        host.audioCacheService.setStatus(id, CacheItem.CacheState.STOPPED);
                                        updateAdapter = true;
                                    }
                                }
                            }

                            // The current track's entry takes the service's live state: STREAMING
                            // or PLAYING while playing, PAUSED while paused, and no change
                            // otherwise.
                            if (playingList && isCurrentTrack) {

                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService.setStatus(id, CacheItem.CacheState.STREAMING);
                                    } else {
                                        host.audioCacheService.setStatus(id, CacheItem.CacheState.PLAYING);
                                    }
                                    updateAdapter = true;
                                } else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setStatus(id, CacheItem.CacheState.PAUSED);
                                    updateAdapter = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without a bound playback service, only the disk checks run and playback
                    // marks are left untouched.
                    int trackCount = host.playlist.size();
                    for (int trackNum = 0; trackNum < trackCount; trackNum++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = host.playlist.getItem(trackNum);
                        if (item != null) {

                            String id = item.uri;
                            if (host.audioCacheService.containsItem(id)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(id);
                                if (cacheItem.downloaded) {
                                    boolean cacheAvailable = cacheEnabled && host.isCachedFileAvailable(cacheItem.fileName);
                                    if (cacheAvailable == false) {
                                        host.audioCacheService.setDownloaded(id, false);
                                        updateAdapter = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheAvailable = cacheEnabled && host.isCachedFileAvailable(cacheItem.fileName);
                                    if (cacheAvailable) {
                                        host.audioCacheService.setDownloaded(id, true);
                                    } else {
                                        host.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    updateAdapter = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask passes the result to onPostExecute as an Object.
            Boolean retval = new Boolean(updateAdapter);
            return retval;
        }

        @Override
        protected final void onPostExecute(Object o) {

            Boolean updateAdapter = (Boolean) o;
            // A cancelled task never touches the adapter, so a task cancelled by onStop cannot
            // redraw a stopped screen.
            if (isCancelled() == false) {
                if (updateAdapter && host.recycler != null) {
                    RecyclerView.Adapter adapter = host.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Creates the adapter the first time and later only swaps its list, then restores the saved
     * scroll row and runs any pending auto play.
     */
    private void refreshAdapter() {

        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                this,
                this,
                Radio257862.this,
                playlist,
                R.layout.audio_list_row_radio257862);
            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // With no list or no service, auto play is left pending; onServiceConnected handles it
        // once the service arrives.
        if (playlist == null || audioService == null) {
            return;
        }
        // Example: with autoPlayTrack 2, track 2 plays if the service is stopped, or paused on
        // another list. If it is busy with this list, nothing plays, but autoPlayTrack is cleared
        // either way.
        if (autoPlayTrack >= 0) {
            boolean playingList = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped()
             || (audioService.isPaused() && playingList == false)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (autoPlayPending == false) {
            return;
        }
        else {
            boolean playingList = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped()
             || (audioService.isPaused() && playingList == false)) {
                playTrack(0);
            }
        }
        autoPlayPending = false;
    }

    /**
     * Starts the manager's EXPAND action with the track resource arrays; the list built here with
     * no tracks added becomes the manager's current list until the expansion replaces it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.braralio.radio.Radio257862.PlaylistManager.action.EXPAND",
                null,
                Radio257862.this.getApplicationContext(), Radio257862_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio257862/radio_playlist_974051_650123_257862";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = Radio257862.this.getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = Radio257862.this.getClass().getName();

        Radio257862_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257862_track_files);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257862_track_titles);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257862_track_descriptions);

        intent.putExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257862_track_types);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257862_playlist.json");
        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the refresh spinner now, or marks it to appear once the options menu is created.
        updateRefreshMenu();
    }

    private boolean isPlayingCurrent() {
        // True only when a service is bound, a local list exists, and the service's list matches
        // it; most UI updates are gated on this.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony when the type is a ringtone. Each failure shows a long toast; success
     * hands the item, folder and type to SetRingtoneService.
     */
    private void setAsSound(int trackNum, int type) {
        boolean sdCard = "mounted".equals(Environment.getExternalStorageState());
        if (sdCard == false) {
            String soundTypeName = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
            Toast.makeText(Radio257862.this, message, Toast.LENGTH_LONG).show();
        }
        else {

            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackNum)) {
                    item = playlist.getItem(trackNum);
                }
                if (item != null) {

                    if (item.type.isLiveStream()) {
                        String soundTypeName = getSoundTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, soundTypeName);
                        Toast.makeText(Radio257862.this, message, Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Radio257862.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(Radio257862.this, SetRingtoneService.class);
                            intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.braralio.radio.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(Radio257862.this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Radio257862.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to labels and throws IllegalArgumentException for any
     * other value; callers pass only those three constants.
     */
    private String getSoundTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String retval = getString(stringId);
        return retval;
    }

    /**
     * Also clears startProgress, so a later onCreateOptionsMenu does not restart a spinner for
     * work that has already ended.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgress = false;
    }


    private void updateRefreshMenu() {
        boolean refreshDisplayed = (refreshItem != null);
        if (refreshDisplayed) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        } else {
            // the menu isn't ready yet, so start once it is created
            startProgress = true;
        }
    }

    /**
     * Sets up the controls and the list, restores saved dialog and title state, then chooses
     * between asking the manager service for a list and building one at once from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257862_activity_title);

        // Inflates radio_controls into the music_controls stub; setInflatedId(NO_ID) lets the
        // inflated root keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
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

        // recycler is not null-checked here, and later code such as playTrack and the receivers
        // relies on it being set.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // A value of -1 means no accent was set, so the station default is used.
        accentColor = (accentColor == -1) ? StationNames.getDefaultId(this) : accentColor;

        boolean restoringTrackInfo = false;
        // restoringTrackInfo is true when the info dialog was showing or a fetch was pending; it
        // forces a fresh load below by setting the maximum age to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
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

            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent parentIntent = getIntent();
        // AutoPlayTrack is read only on a fresh launch, so recreating the activity after rotation
        // does not start the track again.
        if (parentIntent != null && savedInstanceState == null) {

            autoPlayTrack = parentIntent.getIntExtra("AutoPlayTrack", -1);
            parentIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is sent, because its
        // result will reach PlaylistManagerReceiver anyway.
        if (Radio257862_PlaylistManager.isLoadingOrExpanding(this)) {

            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Radio257862.this, R.array.Radio257862_track_types, R.array.Radio257862_track_files);
                needRefresh = playlistExpandable;
            }

            // The spinner is shown only while expanding, since a plain load is not started from
            // the refresh action.
            if (Radio257862_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(Radio257862.this, R.array.Radio257862_track_types, R.array.Radio257862_track_files);
            if (playlistExpandable) {

                needRefresh = true;

                // reload a cached playlist only if it is younger than one day
                long maxAgeMillis = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else {

                // A list without expandable tracks is built synchronously from the resource
                // arrays, so the adapter can be filled at once without the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio257862/radio_playlist_974051_650123_257862";
                expander = expander.addTracks(this, R.array.Radio257862_track_files, R.array.Radio257862_track_titles,
                    R.array.Radio257862_track_descriptions, R.array.Radio257862_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;

                expander.shuffleMode = Radio257862.this.getPlayOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = Radio257862.this.getClass().getName();
                playlist = expander.build();

                refreshAdapter();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(Radio257862.this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarTheme take the title color from the toolbar theme
        // attribute.
        applyToolbarTheme(-1);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean retval = super.onPrepareOptionsMenu(menu);
        return retval;
    }

    /**
     * Puts share in the toolbar permanently, keeps or drops refresh according to needRefresh, and
     * replays a spinner request that came before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean retval = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareAction == true) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                updateRefreshMenu();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater with false as the third argument, and its result
        // becomes the return value.
        retval = super.onCreateOptionsMenu(inflater, menu, false);
        return retval;
    }

    /**
     * Shuffle choices leave handled false, so the base class also receives those items after the
     * mode has been changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.goto_current_track:
                // This entry always answers with the no_current_track toast and does not scroll
                // the list.
                Toast.makeText(Radio257862.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Without a playlist the repeat items are not marked handled, so they fall through
                // to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved first, so when the expanded list arrives,
                // refreshAdapter scrolls back to the same row.
                savePreferences();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop: {

                if (audioService != null) {
                    // Stop is sent as an intent to the service's stop action instead of a direct
                    // call, so the service handles it like any other start request.
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.share: {

                // When the service is idle, the local list's current item is shared; when it is
                // active, the now-playing text is shared plus a shareable URI. For example, active
                // with title "Song" and no shareable URI gives the listening_to text for "Song".
                String text = "";
                if (audioService == null || audioService.isActive() == false) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        text = buildListeningText(audioItem);
                    }
                } else {

                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && trackTitle.equals(getString(R.string.no_track)) == false) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        String id = audioItem.uri;

                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += id;
                    }
                }

                // With nothing to share, the station name from StationNames is used, so the share
                // text is never empty.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(sendIntent);

                handled = true;
                break;
            }
        }

        boolean success = handled;
        if (handled == false) {
            success = super.onOptionsItemSelected(item);
        }
        
        return success;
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
     * Scroll position and player state are saved on every pause, because the activity may be
     * killed without a later callback.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        paused = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is saved only when a fetch is in flight; onCreate treats its presence as a
        // reason to reload the playlist at once.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // field's earlier value is written, or the key is left out.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Runs when the activity is being recreated for a configuration change and marks it paused
     * before handing off to the base class.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        paused = true;

        Object retval = super.onRetainCustomNonConfigurationInstance();
        return retval;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the info task stops its callbacks from reaching a destroyed activity; the
        // blinker is stopped so its runnable no longer touches views.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on restart. A manager status of EXPANDED triggers a
        // new expansion, SAVED triggers a load accepting files up to one day old, and any other
        // status does nothing.
        if (playlistExpandable) {

            AdHelper.refresh();

            PlaylistStatus status = Radio257862_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * From API 23 on, writing system settings needs a grant from the user; older versions always
     * allow it.
     */
    private boolean canWriteSettings() {
        boolean retval;
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            retval = Settings.System.canWrite(this);
        }
        else {
            retval = true;
        }
        return retval;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on each start, so a change made elsewhere
        // applies when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding starts only when neither bound nor already binding, so repeated onStart calls or
        // playTrack's own bind do not stack connections.
        if (serviceBound == false) {
            if (serviceBinding == false) {
                serviceBinding = true;

                Intent intent = new Intent("com.braralio.radio.audio.action.START", null, Radio257862.this, AudioService.class);
                // Matches the playerType value this activity assigns elsewhere.
                intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The cache service is bound beside the audio service; cacheConnection takes it from there.
        if (cacheBound == false) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, which onStop
        // guarantees, so a receiver is never registered twice.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.braralio.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.braralio.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.braralio.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.braralio.radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.braralio.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.braralio.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.braralio.radio.Radio257862.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.braralio.radio.Radio257862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.braralio.radio.Radio257862.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.braralio.radio.Radio257862.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.braralio.radio.Radio257862.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Brings the controls up to date at once if the service reference is still held; otherwise
        // onServiceConnected does it when the binding completes.
        refreshPlaybackUi();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is the track info dialog, filled from the trackInfo fields each time it is
        // shown; dialog 3 is the progress dialog, whose preparation starts the info fetch for
        // pendingItem.
        switch (id) {
            case 2: {

                if (showingTrackInfo && trackInfoView != null) {

                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Each section, here artist and below album, year, stream info and
                    // description, hides its heading, rule and text when the value is null or
                    // empty, and shows all three otherwise.
                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistRule = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (artistRule != null) {
                            artistRule.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (artistRule != null) {
                            artistRule.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumRule = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.GONE);
                        }
                        if (albumRule != null) {
                            albumRule.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                        if (albumRule != null) {
                            albumRule.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearRule = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.GONE);
                        }
                        if (yearRule != null) {
                            yearRule.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                        if (yearRule != null) {
                            yearRule.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.GONE);
                        }
                        if (shoutcastRule != null) {
                            shoutcastRule.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastRule != null) {
                            shoutcastRule.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionRule = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.GONE);
                        }
                        if (descriptionRule != null) {
                            descriptionRule.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.VISIBLE);
                        }
                        if (descriptionRule != null) {
                            descriptionRule.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the new text has been
                                // laid out; scrolling at once would be clamped to the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
            break;

            case 3: {

                if (pendingItem != null) {
                    // For live streams, a URI equal to lastBadHtml skips the network fetch and
                    // shows the info dialog at once with empty stream info.
                    if (pendingItem.type.isLiveStream()) {

                        if (isNewHtml(pendingItem.uri)) {

                            AudioItem item = pendingItem;
                            pendingItem = item;
                            StreamInfoTask.ResultListener listener = new Radio257862StreamInfoListener(Radio257862.this, item);
                            trackInfoTask = new StreamInfoTask(listener);
                            trackInfoTask.execute(new String[]{ item.uri });
                        } else {
                            AudioItem item = pendingItem;
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        AudioItem item = pendingItem;
                        pendingItem = item;

                        TrackInfoCallback listener = new Radio257862TrackInfoCallback(Radio257862.this, item);
                        // Bundled assets are read through a file descriptor, while remote items
                        // are fetched by URI in RemoteInfoTask.
                        if (item.isAsset()) {

                            trackInfoTask = new AssetInfoTask(listener);
                            try {

                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is put in front of the item path;
                                // for example, folder "a/b" and uri "t.mp3" open the asset
                                // "a/b/t.mp3".
                                if (folder != null && "".equals(folder) == false) {
                                    uri = folder + "/" + uri;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                trackInfoTask.execute(new AssetFileDescriptor[]{ afd });
                            } catch (IOException e) {
                                // An asset that fails to open clears the pending state and posts
                                // the info dialog with the item's title and description only.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Radio257862TrackInfoFallback(Radio257862.this, item));
                                }
                            }
                        } else {
                            trackInfoTask = new RemoteInfoTask(listener);
                            trackInfoTask.execute(new String[]{ item.uri });
                        }
                    }
                } else if (handler != null) {
                    // Reached when the dialog is prepared without an item, for example after
                    // recreation with nothing saved; a posted toast reports the error.
                    handler.post(new Radio257862TrackInfoErrorToast(Radio257862.this));
                }
            }
            break;
        }
    }

    /**
     * Builds the info dialog around an inflated view kept in trackInfoView for onPrepareDialog,
     * and a cancellable progress dialog for the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            // removeDialog discards the cached progress dialog, so the next
                            // showDialog(3) builds and prepares a new one.
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;

            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }

    /**
     * Stores the fetched details and opens the info dialog. The UI work is posted through the
     * handler, so callers on any thread reach the main thread, and the task and pending item are
     * cleared first.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {

        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);

                        String lineBreak = System.getProperty("line.separator");
                        String shoutcastText = "";
                        // The comparison with ShoutcastInfo.empty() is by reference, so only that
                        // exact empty instance counts as having no stream info.
                        if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                            trackInfoTitle = item.title;
                            shoutcastText = "";
                        } else {
                            // With a song title, the dialog title is the item title, two line
                            // breaks, then the song title; without one, it is the item title
                            // alone.
                            trackInfoTitle = (shoutcastInfo.getSongTitle().length() > 0) ? (item.title + lineBreak + lineBreak + shoutcastInfo.getSongTitle()) : item.title;

                            // The stream info text is five lines: online or offline status,
                            // current and unique listeners, peak listeners, maximum listeners, and
                            // bitrate.
                            shoutcastText += getString((shoutcastInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                            shoutcastText += lineBreak;
                            shoutcastText += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
                            shoutcastText += lineBreak;
                            shoutcastText += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
                            shoutcastText += lineBreak;
                            shoutcastText += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
                            shoutcastText += lineBreak;
                            shoutcastText += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                        }
                        trackInfoShoutcast = shoutcastText;

                        // Artist, album and year are always blanked here, so those sections of
                        // dialog 2 are hidden whenever it is opened through this method.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(2);

                        isNewHtml(item.uri);
                    }
                }
            );
        }
    }

    /**
     * False for a null URI or one equal to lastBadHtml; a null lastBadHtml makes every non-null
     * URI count as new.
     */
    private boolean isNewHtml(String uri) {

        boolean retval = uri != null && !uri.equals(lastBadHtml);
        return retval;
    }

    private void updatePlayPauseButtons(boolean play) {

        // The play state is honoured only when the service plays this screen's list; otherwise the
        // play button is shown whatever the caller passed.
        play = play && isPlayingCurrent();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the saved instance state
     * still holds the latest title.
     */
    private void setTrackTitle(String text) {

        statusText = text;

        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(text);
        }
    }

    private void setTimeText(String text) {

        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * Receives the playback service through the binder's serviceRef and reconciles its playlist
     * with the activity's list, then runs any pending auto play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The reference taken from serviceRef may be null, which is why every use below checks
            // audioService first.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrent()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist list = audioService.getPlaylist();
                // A service with no list or an empty list receives this screen's list with auto
                // play off.
                if (list == null || list.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                } else {
                    // When the lists match, the activity adopts the service's instance, so both
                    // share one object, which is what syncWithService's identity check looks for.
                    if (playlist.matches(list)) {
                        playlist = list;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // recycler is dereferenced without a check, so it must exist before the
                        // service connects; onCreate sets it before onStart binds.
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(list);
                        }
                    }
                }

                // An explicit launch track wins over the generic pending flag, and both are
                // cleared so a reconnection does not start playback again.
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
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is reset; audioService keeps its old reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * Sets the list's index before the adapter lookup, sends the service a play intent with
     * TRACK_INDEX, and binds with the same intent if not yet bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        // A missing adapter or item stops here, after the list's current index has already moved
        // to position.
        if (item == null) {
            return;
        }
        if (audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                null, Radio257862.this, audioService.getClass());
            intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the view reference makes the next refreshPlaybackUi fill the title from the
            // service's now-playing text.
            trackTitle = null;
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * On connection, switches the cache service to the shared cache file and then merges this
     * screen's own cache file into it; the merge needs the change made first.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;

            audioCacheService.changeCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio257862_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Does nothing unless the service plays this list. Otherwise it sets the time text from the
     * service position, with -1 shown as 0:00, starts progress updates while playing, and sets the
     * buttons.
     */
    private void refreshPlaybackUi() {
        boolean isPlayingCurrentPlaylist = isPlayingCurrent();
        if (audioService == null || isPlayingCurrentPlaylist == false) {
            return;
        }
        if (audioService.isActive()) {

            if (trackTitle == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int seekPosition = audioService.getPosition();
            setTimeText((seekPosition != -1) ? TimeFormatter.format(seekPosition) : "0:00");
            if (audioService.isPlaying()) {
                if (timeCurrent != null) {
                    // The first progressUpdater run is delayed by 1000 ms, after which the
                    // runnable posts itself again.
                    timeCurrent.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Refreshes the seek bar and time text from the service position and posts itself again every
     * 1000 ms while the service keeps playing; it stops once playback ends or pauses.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        // A position of -1 still goes to the seek bar, while the time text shows
                        // 0:00.
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();

        if (viewId == R.id.play) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Radio257862.this, audioService.getClass());
            // Play starts at the list's current index, or 0 when no playlist exists; the player
            // type extra is sent as well as set on the service.
            int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
            startService(intent);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
        else if (viewId == R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getPauseAction(), null,
                Radio257862.this, audioService.getClass());
            startService(intent);
        }
        else if (viewId == R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getStopAction(), null,
                    Radio257862.this, audioService.getClass());
            startService(intent);
        }
        else if (viewId == R.id.indicator_shuffle) {
            // The shuffle toggle flips between SEQUENTIAL and SHUFFLE and names the new state in a
            // toast.
            Playlist.ShuffleMode playOrder = getPlayOrder();
            if (playOrder == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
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
        else if (viewId == R.id.next) {
            // When the service plays this list, next and previous go to the service. Otherwise
            // only the local index moves and the rows are redrawn, without any playback.
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                    Radio257862.this, audioService.getClass());
                    startService(intent);
            }
            else {

                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Radio257862.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.prev) {
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                    Radio257862.this, audioService.getClass());
                startService(intent);
            }
            else {

                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
                else {
                    Toast.makeText(Radio257862.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The menu group id encodes the action and the item id encodes the track position;
     * onContextItemSelected reads both. Invalid positions get no menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, final int position) {
        if (playlist == null || playlist.isValidIndex(position) == false) {
            return;
        }

        int titleResId = R.string.audio_context_menu_title;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            // Track info is offered only when the item exists; a missing item shows the generic
            // menu title.
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(titleResId);
        }
        // Ringtone also needs a phone radio, because hasTelephony is false on devices whose phone
        // type is NONE.
        if (ringtoneAllowed && hasTelephony()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Returns true when the telephony manager is unavailable; only a reported phone type of NONE
     * makes it false.
     */
    private boolean hasTelephony() {

        boolean retval = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                retval = false;
            }
        }
        return retval;
    }

    /**
     * Keeps the pending action and asks the user to open the system write-settings screen for this
     * package; the result comes back to onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int menuGroupId, int menuItemId) {

        pendingPermissionA = menuGroupId;
        pendingPermissionB = menuItemId;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            Uri uri = Uri.parse("package:com.braralio.radio");
                            intent.setData(uri);

                            startActivityForResult(intent, 50);
                            break;
                        }
                        default: {
                            // Both the negative button and any other non-positive choice land here
                            // and drop the pending action.
                            pendingPermissionA = -1;
                            pendingPermissionB = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionA = -1;
                    pendingPermissionB = -1;
                }
            }
        );
    }

    /**
     * Both buttons share okListener, so callers tell them apart by the which argument; the
     * negative button reaches their default branch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * When storage permission is already granted, the pending action runs at once and is cleared.
     * Otherwise permission is requested with the menu group id as request code, and
     * onRequestPermissionsResult finishes the job.
     */
    private void handleStoragePermission(int menuGroupId, int menuItemId) {

        pendingPermissionA = menuGroupId;
        pendingPermissionB = menuItemId;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            String message;

            // If the user declined before, a rationale dialog is shown first and the system
            // request follows only on its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {

                                    ActivityCompat.requestPermissions(Radio257862.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionA);
                                    break;
                                }
                                default: {
                                    pendingPermissionA = -1;
                                    pendingPermissionB = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionA = -1;
                            pendingPermissionB = -1;
                        }
                    }
                );
            }
            else {

                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionA);
            }

            // Returns while the request is open, so pendingPermissionA and B stay set for the
            // result callback.
            return;
        }

        switch (menuGroupId) {
            case 1: {
                setAsSound(menuItemId, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setAsSound(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setAsSound(menuItemId, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }

        pendingPermissionA = -1;
        pendingPermissionB = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retval = true;
        // The item id carries the track position set in onCreateItemContextMenu; -1 means the item
        // is not a track action and goes to the base class.
        int trackNum = item.getItemId();
        if (trackNum != -1) {

            int groupId = item.getGroupId();
            switch (groupId) {
                case 1: {

                    if (ringtoneAllowed == true) {

                        // On API 23 and later, setting a sound first needs write-settings access,
                        // then storage permission; a missing grant starts that flow and ends the
                        // handling here.
                        if (Build.VERSION.SDK_INT >= 23) {
                            boolean canWriteSettings = canWriteSettings();
                            if (canWriteSettings == false) {
                                requestWriteSettingsPermission(groupId, trackNum);
                                return true;
                            }
                        }

                        handleStoragePermission(groupId, trackNum);
                    }
                    break;
                }

                case 2: {
                    if (notificationAllowed == true) {

                        if (Build.VERSION.SDK_INT >= 23) {
                            boolean canWriteSettings = canWriteSettings();
                            if (canWriteSettings == false) {
                                requestWriteSettingsPermission(groupId, trackNum);
                                return true;
                            }
                        }

                        handleStoragePermission(groupId, trackNum);
                    }
                    break;
                }

                case 3: {

                    if (alarmAllowed == true) {

                        if (Build.VERSION.SDK_INT >= 23) {
                            boolean canWriteSettings = canWriteSettings();
                            if (canWriteSettings == false) {
                                requestWriteSettingsPermission(groupId, trackNum);
                                return true;
                            }
                        }

                        handleStoragePermission(groupId, trackNum);
                    }
                    break;
                }

                case 4: {
                    if (shareAllowed == true) {
                        Intent sendIntent = null;
                        String messageText = "";
                        int stringId = 0;
                        // Share reports a missing list or item by toast and sends nothing; an item
                        // without text falls back to the station name.
                        if (playlist == null) {
                            stringId = R.string.error_no_playlist;
                        } else {
                            AudioItem audioItem = playlist.getItem(trackNum);
                            if (audioItem == null) {
                                stringId = R.string.error_could_not_get_selected_item;
                            } else {
                                messageText = buildListeningText(audioItem);
                            }
                        }

                        if (stringId != 0) {
                            Toast.makeText(Radio257862.this, stringId, Toast.LENGTH_LONG).show();
                        } else if (messageText.length() == 0) {
                            messageText = getString(R.string.listening_to,
                                StationNames.getName(this, accentColor));
                        }

                        if (stringId == 0) {
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }

                case 14:
                case 15: {
                    // Groups 14 and 15 both play the chosen track directly.
                    playTrack(trackNum);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 11: {

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNum);
                        if (audioItem != null && audioItem.isCacheable() && audioItem.type.isLiveStream() == false) {

                            // A separate id from IdGenerator is used for each PendingIntent.
                            // PendingIntent matching ignores extras, so distinct request codes
                            // keep the play intent and the load intent from replacing each other.
                            int startId = IdGenerator.next();
                            Playlist autoPlayList = playlist;
                            String title = audioItem.title;

                            Intent intent = new Intent("com.braralio.radio.audio.action.PLAY", null,
                                Radio257862.this,
                                AudioService.class);

                            intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", trackNum);
                            intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);

                            if (autoPlayList != null) {
                                intent.putExtra("com.braralio.radio.extra.PLAYLIST_ID", autoPlayList.id);
                            }
                            intent.putExtra("com.braralio.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio257862_PlaylistManager.getActionPrefix());

                            if (title != null && title.isEmpty() == false) {
                                intent.putExtra("com.braralio.radio.extra.TITLE", title);
                            }

                            String filename = "Radio257862_playlist.json";
                            // The play intent carries a PendingIntent that reloads the saved
                            // playlist file, so the service can rebuild the list if it has none
                            // when the download finishes.
                            Intent loadIntent = Radio257862_PlaylistManager.createLoadIntent(Radio257862.this, filename);
                            PendingIntent pendingLoadIntent = PendingIntent.getService(Radio257862.this,
                                IdGenerator.next(), loadIntent, 0);
                            intent.putExtra("com.braralio.radio.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(Radio257862.this, startId, intent, 0);
                            if (pendingIntent == null) {
                                Toast.makeText(Radio257862.this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service is called directly; otherwise the same
                            // download with auto play is requested through an intent to
                            // AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null,
                                    Radio257862.this.getApplicationContext(),
                                    AudioCacheService.class);
                                downloadIntent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.braralio.radio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.braralio.radio.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(downloadIntent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                case 12: {

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNum);
                        // Only cacheable items that are not live streams are queued, through the
                        // bound service or a DOWNLOAD intent with auto play off.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null,
                                    Radio257862.this.getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.braralio.radio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 16: {
                    // Pause and stop apply only to the track the service is currently playing from
                    // this list; any other row is ignored.
                    if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackNum)) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null,
                            Radio257862.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackNum)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Radio257862.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 18: {
                        // Rewinding the current track also resets the service. Any other track
                        // only has its cached progress set to 0, and then only when the cache
                        // service is bound.
                        boolean updateAdapter = false;
                        if (audioService != null && playlist != null) {
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.reset();
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(trackNum), 0);
                                }
                                updateAdapter = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackNum), 0);
                                updateAdapter = true;
                            }

                            if (updateAdapter) {
                                RecyclerView.Adapter adapter = recycler.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                }
                break;

                case 13: {
                    // Cancelling a download needs a bound cache service; without one the selection
                    // does nothing.
                    if (playlist == null || audioCacheService == null) {
                    } else {
                        AudioItem audioItem = playlist.getItem(trackNum);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                case 19: {

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNum);
                        if (audioItem != null) {

                            // Deleting works with or without the bound cache service; without it,
                            // a DELETE intent is sent instead.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.braralio.radio.AudioCache.action.DELETE", null,
                                    Radio257862.this.getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNum);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to start the fetch.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                default: {
                    retval = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else {
            retval = super.onContextItemSelected(item);
        }
        return retval;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable list unless the manager is still saving or expanding, cancels the cache
     * sync, unbinds both services, unregisters the receivers, and drops view references so they
     * are looked up again after restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        boolean saveNeeded =
            (playlistExpandable
            && !Radio257862_PlaylistManager.isSavingOrExpanding(this));

        if (saveNeeded) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // Both binding flags are reset, so the next onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // The cache reference is nulled, so isCachedFileAvailable and the context actions fall
            // back to intents until the service is bound again.
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitle = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // The request code is the menu group id passed by handleStoragePermission, and
        // pendingPermissionB holds the track index; a denied request does nothing.
        switch (requestCode) {

            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionB, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionB, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionB, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Pending values are cleared whatever the outcome, so a later result cannot act on a stale
        // selection.
        pendingPermissionA = -1;
        pendingPermissionB = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 50 comes from requestWriteSettingsPermission. If access is now granted, the
        // saved action continues to the storage permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionA != -1 && pendingPermissionB != -1) {
                    handleStoragePermission(pendingPermissionA, pendingPermissionB);
                }
            } else {
                pendingPermissionA = -1;
                pendingPermissionB = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int colorPrimaryRgb, int backgroundColor) {

        // -1 means no primary color was found; then the controls keep their background and only
        // the theme colors are applied.
        if (colorPrimaryRgb != -1) {
            toolbarColor = colorPrimaryRgb;

            LinearLayout controlsHost = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsHost != null) {
                controlsHost.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(backgroundColor);
    }

    /**
     * -1 derives the icon and text color from the toolbar theme's title color; if the theme
     * attribute is missing, the previous color stays. secondaryColor is the theme's tint for that
     * color, and the buttons, title and time text are then tinted.
     */
    private void applyToolbarTheme(int toolbarTheme) {
        if (toolbarTheme == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarTheme = ThemeUtils.getTitleTextColor(ThemeUtils.obtainStyle(this, toolbarThemeId));
                this.toolbarTheme = toolbarTheme;
            }
        }
        else {
            this.toolbarTheme = toolbarTheme;
        }
        this.secondaryColor = this.toolbarTheme;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.obtainStyle(this, toolbarThemeId), this.toolbarTheme);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN replaces each icon's colors with the theme color while keeping its alpha
            // shape.
            play.setColorFilter(this.toolbarTheme, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.toolbarTheme, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.toolbarTheme);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(this.toolbarTheme);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.toolbarTheme, PorterDuff.Mode.SRC_IN);
        }
    }

}
