/*
 * Runs a radio playlist screen. It loads or builds a playlist of tracks, shows it in a
 * RecyclerView, and drives a bound AudioService with start-service intents, while an
 * AudioCacheService is bound beside it for download and cache bookkeeping. onStart binds both
 * services and registers three local broadcast receivers, and onStop undoes all of it, so
 * broadcast-driven UI updates happen only between those two calls. Playback state comes back
 * through AudioServiceReceiver and through serviceConnection, which reconciles this screen's
 * playlist with the one the service holds. Loading and expansion run in
 * Radio257859_PlaylistManager, whose results arrive through PlaylistManagerReceiver. Long-press
 * menu items lead to sound setting (through write-settings and storage permission steps), sharing,
 * cache actions and a track-info dialog filled by background tasks.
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
 * Listens for clicks on the transport buttons and serves as both the item-click and the
 * context-menu callback for PlaylistAdapter. updateAdapter passes this activity to the adapter
 * three times: as context and as each listener.
 */
public class Radio257859 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance of the class. The static initializer at the end of the class
     * assigns it once, at class load, and isParentReachable consults it.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    /**
     * Holds the last text passed to setTrackTitle. It is saved in onSaveInstanceState and
     * re-applied in onCreate. The Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with
     * the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Assigned only in serviceConnection.onServiceConnected and cleared in onDestroy. It keeps its
     * reference across onStop. Most callers check it for null, because clicks, broadcasts and the
     * progress poll can run before a binding completes or after destruction.
     */
    private AudioService audioService;

    /**
     * Second step of setting a track as a sound, reached directly or after write-settings access
     * is granted. It stores requestCode and trackIndex in fields so the dialog callbacks and
     * onRequestPermissionsResult can find them later. If storage permission is already held, it
     * calls setAsRingtone at once. Every outcome that does not end in a system permission request
     * resets both fields to -1, meaning nothing is pending.
     */
    private void requestRingtonePermission(final int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The platform asks for a rationale when the user has declined before. A confirm
            // dialog explains the need first, and only its OK button goes on to the system
            // request, using the code kept in the field.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The default branch comes first but runs only for a button other than
                            // positive or negative. Every non-positive outcome drops the pending
                            // request.
                            switch (which) {
                                default:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio257859.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                        }
                    });
            } else {
                // No rationale is needed, so the system request is made at once. The result
                // reaches onRequestPermissionsResult, which reads the track from
                // permissionTrackIndex rather than from this call's argument.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // A code outside 1 to 3 matches no case and does nothing. The pending request is
            // cleared on this path whatever the code was.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Builds the share text for one playlist item. With a non-empty title, it adds in parentheses
     * whichever of album, artist and year are non-empty, in that order and comma-separated. With
     * no title, it falls back to the item's uri. For example, title Song, empty album, artist Band
     * and year 1999 give Song (Band, 1999). The text is always passed through the listening_to
     * format string before it is returned.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of the three extras is present,
                // so a title on its own never gets an empty pair.
                if (hasAlbum || hasArtist || hasYear) {
                    trackText = title + " (";
                    if (hasAlbum) {
                        trackText += album;
                        if (hasArtist) {
                            trackText += ", " + artist;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackText += artist;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                } else {
                    trackText = title;
                }
                // A shareable uri goes after a single space. For example, Song (Band) followed by
                // the stream address. The space is skipped when there is no text before it.
                if (audioItem.hasShareableUri()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += audioItem.uri;
                }
            } else {
                // An untitled item uses its uri as the whole text. With no uri either, trackText
                // stays empty and only the format string's own text remains.
                String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    trackText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Looked up lazily. The Stopped branch of AudioServiceReceiver assigns it, and onStop sets it
     * back to null so it is found again after a restart. Every update path checks it for null.
     */
    private SeekBar seekBar;
    /**
     * Found by setCurrentTimeText on first use. Both the blink timer and the progress poll work on
     * this view.
     */
    private TextView currentTimeView;

    /**
     * Found in onCreate once the controls stub has been inflated, and found again in
     * updatePlayControls if still null. Play and pause are never visible together.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * True between onServiceConnected and onStop, or until a disconnect.
     */
    private boolean serviceBound;
    /**
     * Stops onStart and playTrack from issuing a second bindService while one is pending. Only
     * onStop resets it.
     */
    private boolean bindingRequested;
    /**
     * -1 means unset. onCreate replaces it with StationNames.getDefaultId, and both share paths
     * use it to name the station when no track text can be built.
     */
    int sourceId = -1;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. With these starting values, only track info and share
     * are offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar instead of pinning
     * it there.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Created on the thread that constructs the activity, which is the main thread. Runnables
     * posted from background task callbacks therefore run where views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Switches the current-time text between visible and invisible each time it runs while
     * playback is paused. It starts on the Paused state and stops, with the view forced visible,
     * on Preparing, Stopped and Playing.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Radio257859.this.currentTimeView != null) {
                // The flag flips after every run, so successive runs alternate hidden and shown.
                // The first run hides the text, because the flag starts false and the else branch
                // is taken.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Polls the service once a second while it reports playing, moving the seek bar if one exists
     * and updating the time text. It re-posts itself only while playing, so polling ends by itself
     * after a pause or stop. A position of -1 is written to the bar unchanged and shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // Returns without scheduling another run once the service reference is gone, as it is
            // after onDestroy.
            if (audioService == null) return;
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
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Without a seek bar, only the text is updated, and the next run is posted on
                // currentTimeView instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * A pending sound-setting request carried across the permission dialog and the system settings
     * screen. -1 in both fields means nothing is pending. onActivityResult resumes only when both
     * fields are set.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Contents of the track-info dialog (id 2). showTrackInfo fills them, and onSaveInstanceState
     * saves them, so a recreated activity shows the same text and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched behind the progress dialog (id 3). It is saved under
     * GettingTrackInfo. A restored value makes onCreate load the playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running background info task. The progress dialog's cancel listener and onDestroy cancel
     * it, and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewBadHtml. A live stream whose uri equals this value skips the stream-info
     * fetch. Being volatile, a write made on another thread is visible to the UI thread that reads
     * it.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a playlist that the manager service must expand and
     * store. It turns on the refresh action, saving in onStop, and the status catch-up in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * onCreate sets it to false. When true, the first row is started once both an adapter and a
     * service are available.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;


    /**
     * Created in onCreate. updateAdapter creates its adapter lazily, so callers fetch the adapter
     * and check it for null.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cancelled and cleared in onStop when set.
     */
    private CacheSyncTask loadTask;

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument. The
     * cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this);
        b.setMessage(message).
            setPositiveButton(android.R.string.ok, listener).
            setNegativeButton(android.R.string.cancel, listener).
            setOnCancelListener(cancelListener).
            create().show();
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257859_activity_title);
    }

    /**
     * Yields radio_event: the type name is lowercased and the suffix is appended.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Writes dialog state, refresh flags and the status text under string keys that onCreate reads
     * back, so the key names must match exactly in both methods. The scroll offset is read from
     * the live view only while the info dialog is showing. Otherwise no scroll key is written, and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The parcelable is written only when present. onCreate treats its presence as an info
        // request that was still in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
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

    /**
     * Lets a newly loaded playlist take over the service's position and player state before the
     * service receives it. If the service holds a different object that does not match, the method
     * returns and changes nothing, so a service playing another list is left alone. Otherwise the
     * service's index is carried over, or is found again from the service's current item when the
     * index and item no longer agree.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds this very object, there is no index to carry
                // over. Only the state copy and the hand-over below run.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 4, but its row 4 no longer matches the item
                    // playing. The item is searched in newPlaylist, first as an item and then by
                    // uri. If it is found at 2, the new list gets index 2. A -1 result, or an
                    // index the new list rejects, leaves its index untouched.
                    if (index == -1 || !servicePlaylist.getItem(index).matches(audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied so that savePlaylistState and the adapter see the service's state rather
                // than the loaded list's own value.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist at all, in which case the new list
            // simply becomes the service's.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles results from Radio257859_PlaylistManager on the local broadcast manager. It is
     * registered in onStart and unregistered in onStop. Work that finishes while the screen is
     * stopped is picked up in onRestart through readStatus.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.braralio.radio.Radio257859.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced. The service is later given the
                // new list only if it held no playlist, or one matching the old list, so playback
                // from another screen is not taken over.
                boolean updateService = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                // Repeat is set to OFF on every load. Shuffle comes from getShuffleMode, which
                // prefers the stored preference over the list's own value.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio257859_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // The freshly loaded list is written back through the manager's SAVE action
                    // after the adapter shows it.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // If the service is already paused on this playlist, the blink starts here.
                    // Otherwise the receiver starts it only on a new Paused broadcast.
                    if (Radio257859.this.audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                    }
                }
            } else if ("com.braralio.radio.Radio257859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded. The list is expanded from the resource arrays
                // instead, which also shows the refresh spinner.
                expandPlaylist();

            } else if ("com.braralio.radio.Radio257859.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Does the same hand-over as PLAYLIST_LOADED but skips the save, because
                // expandPlaylist already asks the manager to save after expanding. The spinner is
                // hidden even if no playlist came back.
                boolean updateService = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio257859_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshItem();

            } else if ("com.braralio.radio.Radio257859.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.braralio.radio.Radio257859.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Enum valueOf throws for a name that is not a PlaylistStatus constant. Only an
                // expansion error changes the UI, by stopping the spinner. Load and save errors
                // are received and ignored.
                String statusString = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }
    /**
     * The list the adapter shows. Loads and expansion replace it, and so does the service's own
     * object when the two match on connect.
     */
    private Playlist playlist;
    /**
     * The row index from the launching intent's AutoPlayTrack extra. -1 means none. It is used
     * once, by updateAdapter or by onServiceConnected, whichever runs with a service first.
     */
    private int autoPlayTrack = -1;

    /**
     * Starts playback of one row. It moves the playlist's index, gives the whole list to the
     * service, and sends the play action with the row index. Nothing is sent without a connected
     * service and an adapter item at that position. If the activity is not yet bound, it binds
     * with the same intent, and onServiceConnected then refreshes the controls.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = (AudioItem)playlistAdapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Cleared so that the next updatePlaybackUi finds no cached title view, looks it up
            // again, and writes the service's now-playing text into it.
            trackTitleView = null;

            if (!serviceBound) {
                bindingRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the service from the binder's reference. The result can still be null, which
            // is why every step below checks it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkRunnable != null) {
                    blinkRunnable.start();
                }
            }
            // Reconciles the two lists. A non-empty, matching service playlist replaces this
            // screen's object, so both share one instance, and the adapter is pointed at it. An
            // empty or missing service playlist is replaced by this screen's list. A non-matching
            // one is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A pending auto-play runs here when the service connects after the adapter was
                // built. A specific track wins over the first-track flag, and both are cleared
                // afterwards.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.changeCache("audio_cache.dat");
            cacheService.mergeAndDelete("Radio257859_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheLoad = null;
        }
    };
    private AudioCacheService cacheService;
    private CacheTask pendingCacheLoad;

    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Asks the manager service to load the saved JSON playlist file, passing the maximum age as an
     * extra. Callers pass 0 or one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
     * PlaylistManagerReceiver handles the LOADED or NOT_LOADED result.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.braralio.radio.Radio257859.PlaylistManager.action.LOAD",
            null, this, Radio257859_PlaylistManager.class);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257859_playlist.json");
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    @Override
    public void onItemClick(int itemPosition) {
        // Negative positions are ignored, so no index change or play request is made for them.
        if (itemPosition < 0) return;
        playTrack(itemPosition);
        getEventName();
        getActivityTitleForAnalytics();
    }
    private AudioServiceReceiver audioReceiver;

    /**
     * Reacts to the audio service's broadcasts only while the service holds a playlist matching
     * this one, so playback started from another screen leaves this UI unchanged. Every state
     * change also redraws all adapter rows, so per-row play marks follow the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.braralio.radio.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.braralio.radio.extra.STATE");
                    intent.getIntExtra("com.braralio.radio.extra.PLAYER_TYPE", 0);
                    AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateString);
                    switch (newState) {
                        // A new track is starting. Its text is shown, the pause button appears,
                        // any blink stops with the time visible, and the bar and time reset to
                        // zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayControls(true);
                            if (blinkRunnable != null && currentTimeView != null) {
                                blinkRunnable.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // The seek bar is looked up here if needed so it can be reset. The title
                        // is blanked unless it currently shows no_track. A stopped player
                        // therefore leaves either the no_track message or an empty line.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayControls(false);
                            if (blinkRunnable != null && currentTimeView != null) {
                                blinkRunnable.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        case Playing:
                            // updatePlaybackUi also restarts the once-a-second progress poll for
                            // the playing track.
                            updatePlaybackUi();
                            updatePlayControls(true);
                            if (blinkRunnable != null && currentTimeView != null) {
                                blinkRunnable.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Pause shows the play button and starts the blink. The poll stops by
                            // itself, because progressUpdater re-posts only while playing.
                            updatePlayControls(false);
                            if (blinkRunnable != null) {
                                blinkRunnable.start();
                            }
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.braralio.radio.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio257859.this.seekBar != null) {
                        // A missing position extra reads as 0, so the bar goes to 0 and the time
                        // shows 0:00.
                        int position = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }


                } else if ("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes no_track. Non-empty text is also blanked while the
                    // service is stopped, unless the title already shows no_track, which matches
                    // the Stopped branch.
                    String nowPlayingText = intent.getStringExtra("com.braralio.radio.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);

                } else if ("com.braralio.radio.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.braralio.radio.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title text. A broadcast without a message
                    // leaves the title as it was.
                    String errorMessage = intent.getStringExtra("com.braralio.radio.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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
     * Adjusts the inflated menu. Share is either pinned to the toolbar or removed. The refresh
     * item is kept only when needRefreshAction is set, and it is remembered in refreshItem so
     * showRefreshItem can expand it later. A spinner requested before the menu existed
     * (startProgressWhenReady) starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            // With no refresh action, the field is nulled so showRefreshItem and hideRefreshItem
            // only update the flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }


        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Builds the screen: it inflates the controls, wires the buttons and list, restores saved
     * state, decides how the playlist arrives, and applies theme colors. Binding and receivers
     * wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257859_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With -1 as the inflated id, the inflated controls keep the id given in their own
            // layout.
            stub.setInflatedId(-1);

            // Inflate ViewStub before get view
            if (stub.inflate() == null) {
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station id is filled only when still unset, so a value set earlier is kept.
        if (sourceId == -1) {
            sourceId = StationNames.getDefaultId(this);
        }


        // True when an info request was pending at save time. It forces a fresh playlist load with
        // a maximum age of 0 below.
        boolean skipMetadata = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                skipMetadata = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the text also caches trackTitleView when the view exists. updatePlaybackUi
            // then keeps this text instead of overwriting it with the service's text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start. A recreated activity, for example
        // after rotation, does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // If the manager service is not already loading or expanding, this screen decides how the
        // list comes in. Expandable lists are loaded from the saved file, with a maximum age of
        // one day, or 0 when info state was restored. Other lists are built directly from the
        // resource arrays. If the manager is busy, only the flags and spinner are restored, and
        // the list arrives through PlaylistManagerReceiver.
        if (!Radio257859_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio257859_track_types,
                R.array.Radio257859_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillisecs = (showingTrackInfo || skipMetadata) ? 0 : (1000 * 60 * 60 * 24);
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Non-expandable path: the tracks come from four parallel resource arrays under a
                // fixed folder, which later prefixes asset paths in onPrepareDialog. The built
                // list goes to the adapter at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Radio257859/radio_playlist_974051_650123_257859";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.addTracks(this,
                    R.array.Radio257859_track_files,
                    R.array.Radio257859_track_titles,
                    R.array.Radio257859_track_descriptions,
                    R.array.Radio257859_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                updateAdapter();
            }
        } else {
            // After recreation the saved flags are kept. On a fresh start they are recomputed so
            // the refresh action appears for an expandable list.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257859_track_types,
                    R.array.Radio257859_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio257859_PlaylistManager.isExpanding(this)) {
                // An expansion already running gets its spinner back, or gets it remembered until
                // the menu exists.
                showRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentLayout);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColor read the text color from the toolbar theme.
        applyThemeColor(-1);
    }

    private int lastRotation = -1;


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the scroll position and playback index to the activity-private preferences every time
     * the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Catches up on manager work that finished while the screen was stopped and had no receiver
     * registered. An EXPANDED status triggers expansion again. A SAVED status reloads the file
     * with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio257859_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    /**
     * Brings the controls in line with the service, but only while the service holds this
     * playlist. With a track loaded, it shows the position, writes the title only when no title
     * view is cached yet, and starts polling if the service is playing. Without a track, the time
     * reads 0:00. The play and pause buttons always follow the service's playing flag.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Compares with matches rather than by object. The result is false whenever no service is
     * connected.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
            && playlist != null
            && playlist.matches(audioService.getPlaylist());
    }

    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Binds the audio and cache services and registers three local receivers. Each step is guarded
     * by its own flag or null check, so a repeated onStart neither binds twice nor registers a
     * receiver twice. The preferred player type is re-read on each start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        // The bind intent carries the START action and player type 3. serviceConnection completes
        // the setup when the service arrives.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent playbackIntent = new Intent("com.braralio.radio.audio.action.START", null, this, AudioService.class);
            playbackIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
            bindService(playbackIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the audio service; cacheConnection takes it from there.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered on the LocalBroadcastManager, so they receive only broadcasts
        // sent within this app's process.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.braralio.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.braralio.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.braralio.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.braralio.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.braralio.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.braralio.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.braralio.radio.Radio257859.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.braralio.radio.Radio257859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.braralio.radio.Radio257859.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.braralio.radio.Radio257859.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.braralio.radio.Radio257859.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService still holds its reference from before onStop, so the controls can update
        // before the new binding reports back.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart and stops background work. It saves an expandable playlist unless the manager
     * is already saving or expanding, cancels the cache task, unbinds both services, unregisters
     * all three receivers, drops cached views and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio257859_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            // Clearing the request flag lets the next onStart bind again.
            bindingRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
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
        // Cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * Checks, in this order: mounted external storage, a playlist, a valid row, a track that is
     * not a live stream, and, for ringtones only, a telephony-capable device. The first failing
     * check shows its own toast. Passing all of them sends the item, its folder and the sound type
     * to SetRingtoneService.
     */
    private void setAsRingtone(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).
                            show();
                    } else {
                        // A device without telephony cannot take a ringtone. Notification and
                        // alarm sounds still go ahead.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.braralio.radio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).
                        show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).
                    show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).
                show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings. Any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.braralio.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.braralio.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so saved state and the
     * stopped-state checks still see it. A view found once stays cached until onStop or playTrack
     * clears it.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }

    }

    /**
     * Colors applied to the music controls. onToolbarSwatchReady and applyThemeColor set them from
     * the toolbar palette or theme.
     */
    private int toolbarColor;
    private int toolbarTextColor = -536870913;
    private int accentColor = -536870913;

    /**
     * -1 as the primary color marks it as absent and leaves the controls' background unchanged.
     * The text color is applied in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * With -1, the text color is read from the toolbar theme, and the previous value is kept if no
     * theme is set. Any other value is used as given. The chosen color then tints play, pause and
     * stop and colors the title and time text.
     */
    private void applyThemeColor(int textColor) {
        if (textColor == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                toolbarTextColor = textColor = ThemeUtils.getTitleTextColor(ThemeUtils.obtainStyle(this, toolbarThemeResId));
            }
        } else {
            toolbarTextColor = textColor;
        }
        accentColor = toolbarTextColor;
        // The theme's tint, based on the text color, replaces the accent color only when a toolbar
        // theme exists.
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            accentColor = ThemeUtils.getTintColor(ThemeUtils.obtainStyle(this, toolbarThemeResId), toolbarTextColor);
        }

        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarTextColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarTextColor);
        }

        ImageView stopButtonView = (ImageView) findViewById(R.id.stop);
        if (stopButtonView != null) {
            stopButtonView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }



    private Toast toast = null;
    /**
     * Reuses one Toast, so quick successive messages replace one another instead of queueing. Null
     * or empty messages are ignored.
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
     * Exists only after onCreateOptionsMenu has run with the refresh action kept. Otherwise it is
     * null, and the spinner wish lives in startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Both flags are saved across recreation. startProgressWhenReady carries a spinner request
     * made before the menu existed. needRefreshAction decides whether the refresh item is kept at
     * all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it records the wish, so
     * onCreateOptionsMenu starts the spinner later.
     */
    private void showRefreshItem() {
        boolean alreadyStarted = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            alreadyStarted = true;
        }
        startProgressWhenReady = !alreadyStarted;
    }
    /**
     * Also clears a pending wish, so a spinner is not started afterwards.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }


    /**
     * Resolves the shuffle mode in this order: the PLAYLIST_MODE preference, the current playlist,
     * the service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }


    /**
     * Shows exactly one of play and pause. Pause appears only when the flag is true and the
     * service is on this playlist. Example: isPlaying true while the service plays another list
     * still shows play.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean canPause = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (canPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (canPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * False without a bound cache service or with an empty name. Otherwise it checks the file at
     * the path the cache service reports for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Walks the playlist in the background and brings each cache entry in line with the files on
     * disk and with the player. Downloaded entries whose file is gone are unmarked. Entries in the
     * DOWNLOADED state are either marked or reset to NONE. Queued entries are queued again when
     * auto-download is on. Playing or streaming entries that are not the service's track become
     * STOPPED. It stops early when cancelled and returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Read from the background thread, so it must be set before execute.
         */
        Radio257859 activity;


        @Override
        protected final Object doInBackground(Object[] paramArrayOfParams) {
            boolean changes = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean downloadingAllowed = CacheSettings.isCacheEnabled();
                boolean queuingAllowed = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isServiceTrack = false;
                    AudioItem playerAudioItem;
                    // Only when the lists match is the service's current item used. Otherwise
                    // isServiceTrack stays false, and the player-state update below never runs for
                    // this list.
                    if (activity.playlist.matches(activity.audioService.getPlaylist())) {
                        isServiceTrack = true;
                        playerAudioItem = activity.audioService.getCurrentItem();
                    } else {
                        playerAudioItem = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isPlayerTrack = item.matches(playerAudioItem);
                            if (activity.cacheService.containsItem(filename)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filename);
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    // With caching disabled, the file counts as missing, so every
                                    // downloaded mark is cleared.
                                    if (downloadingAllowed) {
                                        exists = activity.cacheFileExists(cacheItem.fileName);
                                    }
                                    if (!exists) {
                                        activity.cacheService.setDownloaded(filename, false);
                                        changes = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (downloadingAllowed) {
                                        exists = activity.cacheFileExists(cacheItem.fileName);
                                    }
                                    if (exists) {
                                        activity.cacheService.setDownloaded(filename, true);
                                    } else {
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Re-queuing is skipped for items that cannot be cached and for
                                // live streams.
                                if (queuingAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING)
                                        && (!isServiceTrack || !isPlayerTrack)) {
                                    activity.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                    changes = true;
                                }

                            }
                            // The player's row gets STREAMING, PLAYING or PAUSED from the live
                            // service. A service that is neither playing nor paused leaves the
                            // entry as it is.
                            if (isServiceTrack && isPlayerTrack) {
                                CacheItem.CacheState newState = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                if (newState != null) {
                                    activity.cacheService.setStatus(filename, newState);
                                    changes = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded marks are reconciled, and play states
                    // are left untouched.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (activity.cacheService.containsItem(filename)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filename);
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (downloadingAllowed) {
                                        exists = activity.cacheFileExists(cacheItem.fileName);
                                    }
                                    if (!exists) {
                                        activity.cacheService.setDownloaded(filename, false);
                                        changes = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (downloadingAllowed) {
                                        exists = activity.cacheFileExists(cacheItem.fileName);
                                    }
                                    if (exists) {
                                        activity.cacheService.setDownloaded(filename, true);
                                    } else {
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService acs = activity.cacheService;
                }
            }
            return new Boolean(changes);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the background pass changed something and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object paramObject) {
            Boolean changes = (Boolean)paramObject;
            if (!isCancelled() && changes && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, or swaps the current playlist into the existing one. It
     * then scrolls to the saved listIndex. If a service is bound, it runs any pending auto-play:
     * the track starts only when the service is stopped, or paused on another list, so playback
     * already under way is not interrupted.
     */
    private void updateAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio257859));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a list or a service, auto-play waits for onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean isPlayerPlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlayerPlaylist)) {
                playTrack(autoPlayTrack);
            }
            // The requested track is used up even when it was not started.
            autoPlayTrack = -1;
        } else if (autoPlayFirst) {
            boolean isPlayerPlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlayerPlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        // Reached only after one of the auto-play branches ran. With neither pending, the method
        // returned above.
        autoPlayFirst = false;
    }


    /**
     * Finds the time view on first use and caches it. Later calls, and the blink and poll
     * runnables, reuse that view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private TextView trackTitleView;

    /**
     * Stores the first fully visible row as the scroll position that updateAdapter restores, using
     * 0 when no row is fully visible. Player state and the current index are stored only when a
     * playlist exists. commit writes synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
     * Before Android 6.0 (API 23), writing system settings needs no runtime grant, so the method
     * returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only a device that reports PHONE_TYPE_NONE counts as lacking telephony. A missing
     * TelephonyManager is treated as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, set just before the
     * SAVE request. Only the file name goes in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.braralio.radio.Radio257859.PlaylistManager.action.SAVE", null, this,
            Radio257859_PlaylistManager.class);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257859_playlist.json");
        Radio257859_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds the long-press menu for one row. The group id encodes the action, and the item id
     * carries the row position, which onContextItemSelected reads back. Track info is offered only
     * for a non-null item. The ringtone entry also needs telephony. An invalid position yields an
     * empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, taking the row position from the
     * item id. An id of -1, or an unknown group, goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // Track info: the item is remembered and the progress dialog (id 3) opens. Its
        // onPrepareDialog starts the fetch.
        if (menuItem.getGroupId() == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    item.type.isLiveStream();
                    pendingItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (menuItem.getGroupId()) {
            // Sound groups 1 to 3 pass through write-settings access first when it is missing,
            // then through storage permission. The group number also serves as the request code
            // that requestRingtonePermission switches on.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;

            // Share builds the item's text and sends a plain-text ACTION_SEND. If the text is
            // empty, the station name is used instead. A missing item or playlist shows a toast
            // and ends at the final return true.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    int stringId = 0;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            String trackText = buildNowPlayingText(item);
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to, StationNames.getName(this, sourceId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackText);
                        } else {
                            stringId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        stringId = R.string.error_no_playlist;
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    } else {
                        Toast.makeText(this, stringId, Toast.LENGTH_LONG).
                            show();
                    }

                }
                break;

            // Download, then play. A PendingIntent to the audio service's PLAY action carries the
            // row index, player type, playlist id, manager prefix, optional title, and a second
            // PendingIntent that reloads the playlist. It goes to the cache service's download
            // call. Without a bound cache service, the same request goes out as a DOWNLOAD intent
            // with AUTOPLAY set.
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Fresh request codes keep each download's PendingIntents distinct. With
                        // flags 0, an intent differing only in extras would otherwise return an
                        // existing PendingIntent carrying the old extras.
                        int pendingIntentId = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = item.title;

                        Intent playIntent = new Intent("com.braralio.radio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio257859_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.braralio.radio.extra.TITLE", trackTitle);
                        }

                        Intent loadPlaylistIntent = Radio257859_PlaylistManager.createLoadIntent(this, "Radio257859_playlist.json");
                        playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        PendingIntent serviceIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
                        if (serviceIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(item.uri,
                                    false,
                                    true, serviceIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.braralio.radio.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.braralio.radio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.braralio.radio.extra.AUTOPLAY_INTENT", serviceIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).
                                show();
                        }
                    }
                }
                return true;

            // Queues the download without playing, under the same cacheable and not-live check.
            // The fallback intent carries AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(item.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.braralio.radio.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.braralio.radio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;

            // Cancelling needs a bound cache service. Without one, nothing happens.
            case 13:
                if (this.playlist != null) {
                    if (this.cacheService != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                }
                return true;

            // Groups 14 and 15 both just play the row.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause, like stop below, acts only when the row is the service's current track on
                // this same playlist.
                if (audioService != null && this.playlist != null) {
                    if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17:
                if (audioService != null && this.playlist != null) {
                    if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            // Group 18 resets the stored progress of the track. If it is the current track, the
            // player is rewound first.
            case 18:
                if (audioService != null && this.playlist != null) {
                    // Records whether any progress was reset, so the list is redrawn only in that
                    // case.
                    boolean deletedPlay = false;
                    if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        deletedPlay = true;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (cacheService != null) {
                            cacheService.setProgress(this.playlist.getUri(position), 0);
                        }
                    } else if (cacheService != null) {
                        cacheService.setProgress(this.playlist.getUri(position), 0);
                        deletedPlay = true;
                    }
                    if (deletedPlay) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cache entry through the bound service, or falls back to a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.braralio.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.braralio.radio.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }
        // Reached when a case breaks out: a disabled feature, or a share that showed a toast
        // instead.
        return true;
    }


    /**
     * True while the info dialog (id 2) is open. Its OK and cancel handlers clear it, and it is
     * saved across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Called with the fetched info. It clears the task and pending item at once, then posts to the
     * UI thread to remove the progress dialog, fill the dialog fields and show dialog 2. Artist,
     * album and year are always emptied here, so those sections are hidden.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String shoutcastData;
                    // With stream data, the title gets the current song after a blank line. A
                    // five-line status block is built: online or offline, current and unique
                    // listeners, peak, maximum, and bitrate.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");

                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newLine + newLine + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        shoutcastData = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            newLine + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                            newLine + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                            newLine + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                            newLine + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcastData = "";
                    }

                    trackInfoShoutcast = shoutcastData;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // The scroll offset is reset, so a newly shown info dialog opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(audioItem.uri);

                }
            });
        }
    }

    /**
     * Builds the managed dialogs. Dialog 2 inflates the info view once and keeps it in
     * trackInfoView for onPrepareDialog. Dialog 3 is an indeterminate progress dialog whose cancel
     * stops the info task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                return
                    new android.support.v7.app.AlertDialog.Builder(this).
                        setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();

            case 3:
                ProgressDialog progressDialog =
                    new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The cleanup runs only while a task exists. removeDialog drops the
                        // managed instance instead of keeping it for reuse.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before every showing of a managed dialog. For dialog 2, it copies the stored fields
     * into the view and hides each section's heading, rule and text when its value is empty. For
     * dialog 3, it starts the fetch that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing or empty title shows the track_has_no_title text.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, once the text has its
                            // height. It happens only when a description is shown.
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            case 3:
                AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Live streams fetch stream info unless the uri equals lastBadHtml. In that
                    // case the dialog opens with empty stream info.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            final AudioItem finalItem = audioItem;
                            StreamInfoTask.ResultListener listener = new Radio257859StreamInfoListener(this, finalItem);

                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});

                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        // Asset items are opened as an AssetFileDescriptor with the playlist
                        // folder prefixed; for example, folder A and uri b.mp3 open A/b.mp3. Other
                        // items are fetched remotely by uri.
                        pendingItem = audioItem;
                        final AudioItem finalItem = audioItem;
                        TrackInfoCallback listener = new Radio257859TrackInfoCallback(this, finalItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fromUri = audioItem.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    fromUri = audioFolder + "/" + fromUri;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fromUri)});
                            } catch (IOException ex) {
                                // A missing asset clears the request and posts
                                // Radio257859TrackInfoFallback on the UI thread for the same item.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio257859TrackInfoFallback(this, audioItem));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else {
                    // With no pending item, such as after it was cleared, an error-toast runnable
                    // is posted instead.
                    if (handler != null) {
                        handler.post(new Radio257859TrackInfoErrorToast(this));
                    }
                }
                break;
        }
    }

    /**
     * False for a null uri. Otherwise true unless the uri equals lastBadHtml, so a null
     * lastBadHtml makes every non-null uri count as new.
     */
    private boolean isNewBadHtml(String uri) {
        boolean result = false;
        if (uri != null) {
            result = !uri.equals(lastBadHtml);
        }
        return result;
    }


    /**
     * First step on devices that need the write-settings grant. It records the request, explains
     * the need, and on OK opens the system screen for this package with request code 50.
     * onActivityResult resumes from there.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.braralio.radio"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen returns no permission result, so access is checked again here. On
        // success, the stored request continues to the storage permission step. Otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestRingtonePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Finishes a storage permission request made with codes 1 to 3, using the stored track index.
     * An empty result array, as for an interrupted request, counts as denied. The pending request
     * is cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }


    /**
     * Asks the manager service to build the full list from the four track arrays. The static slot
     * is first seeded with a list from an expander that has the folder, modes and owner class but
     * no tracks. SAVE_AFTER_EXPANDING makes the manager store the result in the same JSON file.
     * The spinner shows until PLAYLIST_EXPANDED or an expansion error hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.braralio.radio.Radio257859.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio257859_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Radio257859/radio_playlist_974051_650123_257859";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();

        Radio257859_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257859_track_files);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257859_track_titles);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257859_track_descriptions);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257859_track_types);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257859_playlist.json");
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }


    /**
     * Shuffle items set the mode but still report unhandled, so the base class sees them too.
     * Repeat items need a playlist. Items the switch does not handle go to the base class, and its
     * answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off:{
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                // Share text comes from the service's now-playing text plus a shareable uri.
                // Without a service track, it comes from the playlist's current item. Failing
                // both, the station name is used.
                String trackText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // Text equal to no_track is not shared. A shareable uri is appended after a
                    // space, or alone when there is no text.
                    if (nowPlayingText != null &&
                        nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasShareableUri()) {
                            if (trackText.length() > 0) {
                                trackText += " ";
                            }
                            trackText += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackText = buildNowPlayingText(audioItem);
                }
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, StationNames.getName(this, sourceId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first, so updateAdapter returns to the same spot
                // once the expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).
                    show();
                break;

            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }
    /**
     * Updates the service, the playlist and the REPEAT_MODE preference separately. A null service
     * or playlist skips only that part.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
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
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    /**
     * The local variable hides the field. The first block changes this screen's list, the second
     * the service's list, which may be the same object. PLAYLIST_MODE is what getShuffleMode reads
     * first.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    /**
     * A shared preference file, separate from the activity-private file that holds listIndex and
     * the playback index.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.braralio.radio.AudioActivity", MODE_PRIVATE);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Play gives the whole list to the service and starts at its current index, or at 0 without a
     * playlist. Pause and stop need only a service. Prev and next go to the service while it plays
     * this list; otherwise they only move this list's index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", playlist != null ?
                        playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).
                            show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).
                            show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Switches between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels the info task and the blink timer, then drops the service reference, so a late
     * progressUpdater run stops at its null check.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        if (blinkRunnable != null) {
            blinkRunnable.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout used in onCreate, once the base class
        // reports the delayed load.
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
    }


    static {
        // Runs once at class load, before any instance can call isParentReachable.
        parentChecker = new ParentChecker();
    }
}
