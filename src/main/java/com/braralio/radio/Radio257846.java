/*
 * Runs a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * hands playback to a bound AudioService while a bound AudioCacheService keeps records of
 * downloaded copies. onStart binds both services and registers three local broadcast receivers,
 * and onStop undoes all of it, so service state, playback position and playlist-manager results
 * reach the UI only between those two calls. The playlist field is shared with the service through
 * setPlaylist and matches checks, and isPlaybackActive gates most playback UI on the service
 * holding this same list. Ringtone actions pass through a settings-permission step, a
 * storage-permission step and a separate service, carrying the user's choice in two pending
 * fields. Track details are fetched by background tasks behind progress dialog 3 and shown in
 * dialog 2.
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
import android.content.res.AssetManager;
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
 * The activity passes itself three times to the PlaylistAdapter constructor in
 * refreshPlaylistView, which is how row clicks reach onItemClick and long-presses reach
 * onCreateItemContextMenu.
 */
public class Radio257846  extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Returned as the analytics activity type, and lowercased with "_event" appended by
     * analyticsEventName, giving "radio_event".
     */
    private static final String analyticsEventPrefix     = "Radio";
    /**
     * Name of the SharedPreferences file opened by getPrefs, which holds PLAYLIST_MODE and
     * REPEAT_MODE; the scroll index and current track go to getPreferences(0) instead, a different
     * file.
     */
    private static final String playerPrefsName          = "com.braralio.radio.AudioActivity";
    /**
     * One playlist file name is used for every manager request: load, save, expand, and the reload
     * intent attached to a cache download.
     */
    private static final String DEFAULT_PLAYLIST_FILENAME = "Radio257846_playlist.json";
    /**
     * The four resource arrays travel together: Playlist.isExpandable reads types and files,
     * addTracks reads all four to build a fixed playlist, and expandPlaylist passes all four ids
     * to the manager.
     */
    private static final int PLAYLIST_RES_ID             = R.array.Radio257846_track_files;
    private static final int TITLES_RES_ID               = R.array.Radio257846_track_titles;
    private static final int DESCRIPTIONS_RES_ID         = R.array.Radio257846_track_descriptions;
    private static final int TYPES_RES_ID                = R.array.Radio257846_track_types;
    /**
     * 86400000 ms is 24 hours; it is the max age sent with a normal load request, while onCreate
     * sends 0 instead when track-info state was restored.
     */
    private static final long maxAgeMillis               = 86400000L;

    private static boolean enabled = true;
    /**
     * Shared by every instance because it is static; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView  recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * startProgressWhenActionReady records a refresh spinner requested before the refresh menu
     * item existed; onCreateOptionsMenu starts it once the item is found, and both
     * refresh-animation methods reset it.
     */
    private boolean startProgressWhenActionReady,   // start out with progress indicator on?
                    needRefreshAction;              // should we get a refresh menu item?
            /**
             * Set true by loadTrackInfo just before dialog 2 is shown and false by that dialog's
             * OK and cancel listeners; it survives rotation through instance state.
             */
            boolean showingTrackInfo;               // are we showing the track info dialog?
    private int controlsBackgroundColor;

    private Playlist                    playlist;
    private String                      statusText;

    /**
     * Stays -1 until onCreate fills in StationNames' default id; share actions use its station
     * name when no track text can be built.
     */
    int     shareSourceId   = -1;       // for sharing, which station are we playing?
    /**
     * Hold a ringtone request across permission dialogs: the type is 1 ringtone, 2 notification or
     * 3 alarm, and the index is the playlist row; -1 in either means nothing pending, and every
     * dialog outcome and permission result clears both.
     */
    private int                         pendingPermissionType   = -1,
                                        pendingPermissionIndex  = -1;

    private CacheTask                   cacheStatus;

    private SeekBar                     seekBar;
    private TextView                    timeCurrentView;
    private TextView                    trackTitleView;

    private ImageButton                 playButton,
                                        pauseButton,
                                        stopButton;

    /**
     * Reloaded from PodcastPreferences in onStart; the intents and fields sent to the service
     * carry the literal player type 3 rather than this value.
     */
    private PlayerType playerType           = PlayerType.STREAM;

    /**
     * Created once by showToast and then reused, so a new message replaces the text of the same
     * toast.
     */
    private Toast     toast                 = null;
    /**
     * Both colours are overwritten by applyColorTheme, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the swatch title colour.
     */
    private int       controlsColor         = -536870913;
    private int       tintedControlsColor   = -536870913;

    /**
     * audioServiceBinding is set when a bind is issued so onStart never starts a second bind while
     * one is pending; onStop clears it together with audioServiceBound. The three allow flags gate
     * both the context-menu entries and the handling of their selections, and blinkVisible is the
     * phase the blinker flips each tick.
     */
    private boolean                     audioServiceBound       = false,
                                        audioServiceBinding     = false,
                                        allowRingtone           = false,
                                        allowNotificationSound  = false,
                                        allowAlarmSound         = false,
                                        allowShare              = true,
                                        showShareAction         = true,
                                        blinkVisible            = false;

    /**
     * Created on the thread that constructs the activity, so runnables posted from onPrepareDialog
     * and loadTrackInfo run later on that same thread, after the current dialog callback has
     * returned.
     */
    private final Handler               handler         = new Handler();

    /**
     * The running info fetch; cancelling progress dialog 3 or destroying the activity cancels it,
     * and loadTrackInfo clears it once results arrive.
     */
    TrackInfoTask                       trackInfoTask;
    /**
     * Cancelled and cleared in onStop so a background sync never reports into a stopped screen.
     */
    private CacheSyncTask               cacheSyncTask;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when no refresh action
     * is needed; both refresh-animation methods check it before touching the item.
     */
    private MenuItem                    refreshMenuItem;

    /**
     * Recorded from the default display at the end of onCreate.
     */
    private int                         screenRotation  = -1;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, read only on a fresh launch; -1
     * means none. Whichever of onServiceConnected or refreshPlaylistView first finds both service
     * and playlist consumes it and resets it to -1 so it plays once.
     */
    private int                         autoPlayTrack   = -1;
    /**
     * playlistIsExpandable decides whether the playlist comes from the manager or is built
     * straight from resources, and also drives onStop saving and onRestart reloading.
     * retainingInstance is true only between onRetainCustomNonConfigurationInstance and the next
     * onPause.
     */
    private boolean                     playlistIsExpandable,
                                        autoPlayFirstTrack,
                                        retainingInstance;

    /**
     * Inflated by onCreateDialog for dialog 2, filled by onPrepareDialog, and read by
     * onSaveInstanceState for the description's scroll offset.
     */
    private View                        trackInfoView;
            /**
             * Vertical scroll of the track-info description; saved in instance state and reapplied
             * by a posted scrollTo when dialog 2 is prepared; loadTrackInfo resets it to 0 for new
             * results.
             */
            int                         trackInfoScrollY;
    /**
     * Contents of dialog 2, kept as fields so they survive rotation through instance state;
     * onPrepareDialog hides a row whenever its value is null or empty.
     */
    String              trackInfoTitle,
                        trackInfoAlbum,
                        trackInfoArtist,
                        trackInfoYear,
                        trackInfoShoutcast,
                        trackInfoDescription;

    /**
     * The item whose details are being fetched; it is set before showDialog(3) and cleared when
     * results arrive or the fetch is cancelled, and if it is non-null when state is restored,
     * onCreate loads the playlist with max age 0.
     */
    AudioItem           trackInfoItem;

    /**
     * Marked volatile so writes are visible across threads; isNewUrl compares candidate URLs
     * against it, and it is saved and restored under "LastBad7Html".
     */
    volatile String     lastBad7Html;

    /**
     * Each receiver is null whenever it is unregistered: onStart creates and registers it only
     * when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver        audioServiceReceiver;
    private boolean                     audioCacheServiceBound;
    private AudioService                audioService;
    private AudioCacheService           audioCacheService;
    private SetRingtoneReceiver         setRingtoneReceiver;
    private PlaylistManagerReceiver     playlistManagerReceiver;

    /**
     * All three receivers are registered here, so they only hear broadcasts sent through
     * LocalBroadcastManager inside this app's process.
     */
    private LocalBroadcastManager       broadcastManager;

    /**
     * Runs when the bind started by onStart or playTrack completes: it stores the service, syncs
     * the UI, decides which playlist object both sides use, and then fires any pending auto-play.
     */
    private ServiceConnection           audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is read out of the binder's serviceRef; every later use below checks
            // audioService for null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            // The UI is refreshed before the playlist handover so controls reflect whatever the
            // service is already doing, for example a track left playing by an earlier visit.
            refreshPlaybackUi();
            // When the service is paused on this same list, the elapsed time starts blinking at
            // once instead of waiting for the next Paused broadcast.
            if (audioService != null && isPlaybackActive()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            // If the service already has a non-empty list that matches this one, its copy is
            // adopted so both sides share one object and current index; if its list is empty or
            // null, this screen's list is handed over; a non-matching non-empty list is left alone
            // so other playback is not disturbed.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Use the service's copy of this playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A specific pending track takes priority over playing the first track; both flags
                // are cleared, and the early return skips the first-track case.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                    return;
                }
                if (autoPlayFirstTrack) {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its last reference.
            audioServiceBound = false;
        }
    };

    /**
     * Runs when onStart's cache-service bind completes.
     */
    private ServiceConnection           audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheServiceBound = true;
            // The shared "audio_cache.dat" is made current first, and then this screen's own cache
            // file is merged into it and deleted.
            audioCacheService.changeCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio257846_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheServiceBound = false;
            // Disconnection also drops the cache status object along with the bound flag.
            cacheStatus = null;
        }
    };

    // Toggles the elapsed time text on and off while playback is paused
    private BlinkTimer                  progressBlinker = new BlinkTimer(new Runnable() {
        // Each tick flips visibility: with blinkVisible starting false, the first tick hides the
        // elapsed time, the second shows it, and so on until stop() is called.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays: each run writes the seek bar (when
     * present) and the elapsed text, then re-posts itself only if the service is still playing, so
     * the loop ends on pause or stop and refreshPlaybackUi restarts it.
     */
    private Runnable                    progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position, which is shown as "0:00"
                    // rather than formatted.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setElapsedText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar the same text update runs and the loop is carried on
                // timeCurrentView, which setElapsedText has just looked up.
                int position = audioService.getPosition();
                if (position != -1) {
                    setElapsedText(TimeFormatter.format(position));
                } else {
                    setElapsedText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

/**
 * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)", plus " " and the
 * URI when the item is shareable; with no title the URI alone is used, and a null item gives "".
 * The result always passes through the listening_to format, including when it is empty.
 */
private String buildNowPlayingText(AudioItem item) {
    // Builds a human-readable description of the item, with its artist,
    // album and year if known, and its URL if it is a remote item.
    String nowPlayingText = "";

    if (item != null) {
        String title = item.title;

        if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album  = item.album;
            String year   = item.year;

            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum  = (album != null && album.length() > 0);
            boolean hasYear   = (year != null && year.length() > 0);

            // The parenthesised part appears only when at least one of artist, album or year is
            // non-empty, joined by ", " in that order; title "T" with album "B" alone gives "T
            // (B)".
            if (hasArtist || hasAlbum || hasYear) {
                String extra = title + " (";

                if(hasArtist) {
                    extra += artist;
                    if(hasAlbum) {
                        extra += ", " + album;
                    }
                    if(hasYear) {
                        extra += ", " + year;
                    }
                } else if(hasAlbum) {
                    extra += album;
                    if(hasYear) {
                        extra += ", " + year;
                    }
                } else if(hasYear) {
                    extra += year;
                }

                extra += ")";

                title = extra;
            }

            // The URI is appended only when the item reports a shareable URI, separated from any
            // text by one space.
            if (item.hasShareableUri()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            }

            nowPlayingText = title;
        } else {
            // No title. Do we have a URL for the item?
            String url = item.uri;
            if (url != null && url.length() > 0) {
                nowPlayingText = item.uri;
            }
        }
    }
    nowPlayingText = getString(R.string.listening_to, nowPlayingText);
    return nowPlayingText;
}

/**
 * Records the choice as pending, then either saves straight away when WRITE_EXTERNAL_STORAGE is
 * granted or requests it. The type (1, 2 or 3) is used as the permission request code, so
 * onRequestPermissionsResult can map the answer back to a ringtone type.
 */
private void                            setAsRingtoneAfterPermission(final int type, final int index) {
    pendingPermissionType = type;
    pendingPermissionIndex = index;

    if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            !=
            PackageManager.PERMISSION_GRANTED) {
        // We do not have the needed permission yet, so get it.

        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            switch(whichButton) {
                                // The request code comes from the pending field at click time,
                                // which still holds the type stored at the start of this method.
                                case DialogInterface.BUTTON_POSITIVE :
                                    // OK clicked - request runtime permission
                                    ActivityCompat.requestPermissions(Radio257846.this,
                                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingPermissionType);
                                    break;
                                // Declining, any other button and cancelling all clear the pending
                                // choice, so a later permission result finds nothing to apply.
                                case DialogInterface.BUTTON_NEGATIVE :
                                    pendingPermissionType = -1;
                                    pendingPermissionIndex = -1;
                                    break;
                                default :
                                    pendingPermissionType = -1;
                                    pendingPermissionIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface. OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                        }
                    });
        } else {
            // With no explanation needed the request goes out at once, again using the type as
            // request code.
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
        }
    } else {
        // We are able to save, so do it
        switch(type) {
            case 1  : setAsRingtone(index, RingtoneManager.TYPE_RINGTONE); break;
            case 2  : setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3  : setAsRingtone(index, RingtoneManager.TYPE_ALARM); break;
            default : break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }
}

/**
 * Reconciles the cache service's records with the files on disk and with what the audio service is
 * playing, in the background, and reports whether any record changed so onPostExecute can redraw
 * the list.
 */
final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {

    Radio257846 activity;

    @Override
    protected final Boolean doInBackground(Void... params) {
        boolean change = false;

        // With no playlist or no bound cache service nothing is checked and false is returned.
        if ((activity.playlist != null) && (activity.audioCacheService != null)) {
            // When caching is disabled every file check below is false, so records flagged
            // downloaded are cleared and DOWNLOADED records are reset to NONE.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

            // Without an audio service only the download records are checked; no play states are
            // touched.
            if (activity.audioService == null) {
                // No active service, so cache items are only checked against their downloaded files.
                int numItems = activity.playlist.size();
                for (int i = 0; i < numItems; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String fromUri = item.uri;
                    if (activity.audioCacheService.containsItem(fromUri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                        // A record flagged downloaded whose file name is null or empty, or whose
                        // file is missing, loses the flag; a record in DOWNLOADED state without
                        // the flag gains it when the file exists and drops to NONE otherwise, and
                        // that case counts as a change either way.
                        if (cacheItem.downloaded) {
                            boolean file_exists;

                            file_exists =
                                    cacheEnabled &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                            if (!file_exists) {
                                activity.audioCacheService.setDownloaded(fromUri, false);
                                change = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean file_exists;

                            file_exists =
                                    cacheEnabled &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                            if (file_exists) {
                                activity.audioCacheService.setDownloaded(fromUri, true);
                            } else {
                                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                            }
                            change = true;
                        }
                    }
                }
            }
            else {
                // The audio service is active.
                boolean same_list =
                        activity.playlist.matches(activity.audioService.getPlaylist());
                AudioItem playItem = same_list ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                int numItems = activity.playlist.size();
                for (int i = 0; i < numItems; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String fromUri = item.uri;
                    boolean isPlaying = item.matches(playItem);
                    if (activity.audioCacheService.containsItem(fromUri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                        if (cacheItem.downloaded) {
                            boolean file_exists =
                                    cacheEnabled &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                            if (!file_exists) {
                                activity.audioCacheService.setDownloaded(fromUri, false);
                                change = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean file_exists =
                                    cacheEnabled &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                            if (file_exists) {
                                activity.audioCacheService.setDownloaded(fromUri, true);
                            } else {
                                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                            }
                            change = true;
                        }

                        // With auto-download on, a QUEUED record is re-queued only when its item
                        // is cacheable and not a live stream.
                        if (autoQueue &&
                                (cacheItem.state == CacheItem.CacheState.QUEUED)) {
                            // This item is queued to be downloaded, but must check
                            // if it's cacheable and not live before queueing it.
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.queueDownload(item.uri);
                            }
                        } else if ((cacheItem.state == CacheItem.CacheState.PLAYING) ||
                                (cacheItem.state == CacheItem.CacheState.STREAMING)) {
                            if (same_list == false || isPlaying == false) {
                                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                change = true;
                            }
                        }
                    }

                    // The current item's record copies the service state: STREAMING or PLAYING
                    // while playing, PAUSED while paused; any other service state skips it through
                    // continue and leaves the record as it was.
                    if (same_list && isPlaying) {
                        // If this item is playing, set the play/pause/stream state
                        CacheItem.CacheState playState;
                        if (activity.audioService.isPlaying()) {
                            playState = (activity.audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        } else if (activity.audioService.isPaused()) {
                            playState = CacheItem.CacheState.PAUSED;
                        } else {
                            continue;
                        }
                        activity.audioCacheService.setStatus(fromUri, playState);
                        change = true;
                    }
                }
            }
        }
        return new Boolean(change);
    }

    @Override
    protected final void onPostExecute(Boolean result) {
        boolean change = result.booleanValue();
        // The redraw is skipped when onStop has cancelled the task or when no record changed.
        if (!isCancelled() && change) {
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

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
 * After the base class handles the delayed ad load, the content ad is loaded into the same
 * contentAdLayout that onCreate uses.
 */
@Override
public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
}

/**
 * Turns audio-service broadcasts into UI updates; every broadcast is ignored unless the service is
 * playing this screen's own list.
 */
public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (!isPlaybackActive()) {
            return;
        }

        if ("com.braralio.radio.broadcast.STATE_CHANGED".equals(action)) {
            String stateString = intent.getStringExtra("com.braralio.radio.extra.STATE");
            intent.getIntExtra("com.braralio.radio.extra.PLAYER_TYPE", 0);

            // Enum.valueOf throws IllegalArgumentException for an unknown state name and
            // NullPointerException when the STATE extra is missing.
            switch (AudioService.PlayerState.valueOf(stateString)) {
                // Preparing shows the new title, shows the pause button, stops the blink and
                // resets progress to zero before the track starts.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    updatePlayPauseVisibility(true);
                    if (progressBlinker != null && timeCurrentView != null) {
                        progressBlinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setElapsedText("0:00");
                    break;

                // Stopped resets progress and shows the play button; the title is cleared unless
                // it already shows the no_track text, so a stale track title goes while the
                // placeholder stays.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setElapsedText("0:00");

                    updatePlayPauseVisibility(false);
                    if (progressBlinker != null && timeCurrentView != null) {
                        progressBlinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }

                    if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText("");
                    }
                    break;

                // Playing goes through refreshPlaybackUi, which also restarts the once-a-second
                // position updater.
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseVisibility(true);
                    if (progressBlinker != null && timeCurrentView != null) {
                        progressBlinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;

                // Paused shows the play button and starts the elapsed-time blink; the blink stops
                // again on the next Preparing, Stopped or Playing.
                case Paused:
                    updatePlayPauseVisibility(false);
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                    break;

                default:
                    break;
            }

            // Refresh the recycler view so the correct indicators are displayed:
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if ("com.braralio.radio.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
                int position = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setElapsedText(TimeFormatter.format(position));
            } else {
                int position = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
                setElapsedText(TimeFormatter.format(position));
            }
        } else if ("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.braralio.radio.extra.NOW_PLAYING_TEXT");
            if ((nowPlayingText == null) ||
                    (nowPlayingText.length() == 0)) {
                nowPlayingText = getString(R.string.no_track);
            } else {
                if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlayerState.Stopped)) {
                    if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
            }
            setTrackTitleText(nowPlayingText);
        } else if ("com.braralio.radio.broadcast.TRACK_CHANGED".equals(action)) {

        } else if ("com.braralio.radio.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.braralio.radio.extra.ERROR_MESSAGE");
            if ((errorMessage != null)) {
                setTrackTitleText(errorMessage);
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
 * statusText is updated even when the view is missing, so onSaveInstanceState keeps the latest
 * title.
 */
private void                            setTrackTitleText(String title) {
    statusText = title;
    if (trackTitleView == null) {
        trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
        trackTitleView.setText(title);
    }
}

/**
 * Does nothing unless the service is playing this list. The title is written only when
 * trackTitleView is null, which playTrack and onStop arrange so the next refresh reloads it;
 * elapsed time falls back to "0:00" when there is no track or no position.
 */
private void                            refreshPlaybackUi() {
    if ((audioService != null) &&
            isPlaybackActive()) {
        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitleText(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            if (position != -1) {
                setElapsedText(TimeFormatter.format(position));
            } else {
                setElapsedText("0:00");
            }

            // The position updater is posted one second out only while playing; a paused or
            // stopped service leaves the time still.
            if (audioService.isPlaying()) {
                if (timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            setElapsedText("0:00");
        }
        boolean showPlaying = audioService.isPlaying();
        updatePlayPauseVisibility(showPlaying);
    }
}

/**
 * True only when the service and playlist both exist and the playlist matches the service's list;
 * play buttons, broadcasts, prev/next and UI refreshes all gate on this.
 */
private boolean                         isPlaybackActive() {
    return ((audioService != null) && (playlist != null) &&
            playlist.matches(audioService.getPlaylist()));
}

/**
 * The saved PLAYLIST_MODE preference wins; without one, the local playlist's mode is used, then
 * the service's, then SEQUENTIAL. A saved value that is not a ShuffleMode name makes valueOf
 * throw.
 */
private Playlist.ShuffleMode    getPlaylistMode() {
    String saved = getPrefs().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode mode = (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : null;

    if (mode == null) {
        if (playlist != null) {
            return playlist.shuffleMode;
        }

        if (audioService != null) {
            // As a last resort, look at running service instance
            return audioService.getShuffleMode();
        }

        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return mode;
}

/**
 * Only the three RingtoneManager types have names; any other type throws IllegalArgumentException,
 * and the shown callers pass only those three.
 */
private String                          ringtoneTypeName(int type) {
    int resId;
    switch (type) {
        case RingtoneManager.TYPE_RINGTONE  : resId = R.string.ringtone; break;
        case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
        case RingtoneManager.TYPE_ALARM     : resId = R.string.alarm_sound; break;
        default                             :
            throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
}

/**
 * A device reporting PHONE_TYPE_NONE has no telephony, while a missing TelephonyManager is counted
 * as having it; this gates the ringtone menu entry and setAsRingtone.
 */
private boolean                         hasTelephony() {
    TelephonyManager manager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (manager == null ||
            (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
        return true;
    } else {
        return false;
    }
}

/**
 * Asks the playlist manager service to load the default playlist file with the given max age; the
 * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
 * PlaylistManagerReceiver.
 */
private final void                      loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.braralio.radio.Radio257846.PlaylistManager.action.LOAD",
            null, this, Radio257846_PlaylistManager.class);
    intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME",
            DEFAULT_PLAYLIST_FILENAME);
    intent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);
    startService(intent);
}

@Override
protected String                        getActivityTitleForAnalytics() {
    return getString(R.string.Radio257846_activity_title);
}

// Hands the given playlist to the audio service, keeping the service's current track.
private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            if (servicePlaylist != playlist) {
                // A service list that does not match means other playback is running, so nothing
                // is handed over.
                if (!servicePlaylist.matches(newPlaylist)) {
                    // If the service is already playing something else, do not disrupt it.
                    return;
                }
                int newCurrentIndex = servicePlaylist.getCurrentIndex();
                if ( (newCurrentIndex == -1) ||
                        !servicePlaylist.getItem(newCurrentIndex).matches(audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        newCurrentIndex = newPlaylist.indexOf(item);
                        if (newCurrentIndex == -1) {
                            newCurrentIndex = newPlaylist.indexOfUri(item.uri);
                        }
                    } else {
                        newCurrentIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(newCurrentIndex)) {
                    newPlaylist.setCurrentIndex(newCurrentIndex);
                }
            }
            // Copying the state lets the new list show the same playing or paused state as the
            // list it replaces.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }
}

/**
 * Applies playlist-manager results: a loaded or expanded playlist replaces the local one, a
 * missing file triggers expansion, and expansion errors stop the refresh spinner.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.braralio.radio.Radio257846.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // resetPlaylist is computed before the playlist field is replaced, because it tests
            // whether the service has no list or one matching the old local list.
            boolean resetPlaylist   = ( audioService != null &&
                    ( audioService.getPlaylist() == null ||
                            audioService.getPlaylist().matches(playlist)));
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            // The manager leaves its result in a static slot, read here rather than from the
            // broadcast extras.
            Playlist loadedPlaylist = Radio257846_PlaylistManager.getCurrentPlaylist();

            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
                // Repeat is forced OFF and shuffle comes from getPlaylistMode, so a loaded
                // playlist keeps the user's saved shuffle choice.
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                syncServicePlaylist(playlist);

                refreshPlaylistView();
                // The loaded playlist is saved right back through the manager before being handed
                // to the service.
                savePlaylist();
                if (resetPlaylist) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                }
                refreshPlaybackUi();
                // Restarts the blink when the service is paused on this list, since the Paused
                // broadcast may have come before the list was loaded.
                if ((audioService != null) &&
                        isPlaybackActive()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }

        } else if ("com.braralio.radio.Radio257846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();

        } else if ("com.braralio.radio.Radio257846.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean resetPlaylist   = ( audioService != null &&
                    ( audioService.getPlaylist() == null ||
                            audioService.getPlaylist().matches(playlist)));
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist loadedPlaylist = Radio257846_PlaylistManager.getCurrentPlaylist();

            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                syncServicePlaylist(playlist);

                refreshPlaylistView();

                if (resetPlaylist) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                }
            }
            stopRefreshAnimation();

        } else if ("com.braralio.radio.Radio257846.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

        } else if  ("com.braralio.radio.Radio257846.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.STATUS");

            if (status != null) {
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                switch (playlistStatus) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                }
            }
        }
    }
}

public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.braralio.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            ;
        }
        else if ("com.braralio.radio.SetRingtoneService.ERROR".equals(action)) {
            ;
        }
    }
}

/**
 * Seeds the manager's static playlist with an expander-built playlist that carries the folder,
 * modes and owning class name, then starts the expand request with the four resource ids and asks
 * the manager to save afterwards; the result comes back as PLAYLIST_EXPANDED or ERROR.
 */
private void expandPlaylist() {
    Intent expandIntent = new Intent(
            "com.braralio.radio.Radio257846.PlaylistManager.action.EXPAND",
            null, getApplicationContext(),
            Radio257846_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

    expander.folder = "Radio257846/radio_playlist_974051_650123_257846";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();

    // The seed playlist is published before startService so the manager finds it when it handles
    // the request.
    Radio257846_PlaylistManager.setCurrentPlaylist(expander.build());
    expandIntent.putExtra
            ("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID", PLAYLIST_RES_ID);
    expandIntent.putExtra
            ("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID", TITLES_RES_ID);
    expandIntent.putExtra(
            "com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", DESCRIPTIONS_RES_ID);
    expandIntent.putExtra(
            "com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", TYPES_RES_ID);
    expandIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME",
            DEFAULT_PLAYLIST_FILENAME);
    expandIntent.putExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(expandIntent);

    // The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING broadcast or onStop stops it.
    startRefreshAnimation();
}

/**
 * Creates the adapter on first use and swaps its playlist afterwards, restores the saved scroll
 * row from "listIndex" (0 when unset), and then, once both playlist and service exist, fires any
 * pending auto-play.
 */
private void                            refreshPlaylistView() {
    if (recyclerView == null) {
        return;
    }

    if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this,
                this,
                this,
                playlist, R.layout.audio_list_row_radio257846));
    } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setPlaylist(playlist);
        }
    }

    SharedPreferences prefs = getPreferences(0);
    if (prefs != null) {
        int scrollIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(scrollIndex);
        }
    }

    if (playlist == null ||
            (audioService == null)) {
        return;
    }

    // Auto-play only starts when the service is active or paused on a different list. A pending
    // track index is consumed even when it is not played, while the first-track flag is cleared
    // after either branch.
    if (autoPlayTrack >= 0) {
        // Intent called to auto-play a track
        boolean same_list = playlist.matches(audioService.getPlaylist());
        if (audioService.isActive() ||
                (audioService.isPaused() && !same_list)) {
            playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
    } else if (autoPlayFirstTrack) {
        boolean same_list = playlist.matches(audioService.getPlaylist());
        // Intent told us to autoplay, so here's our chance
        if (audioService.isActive() ||
                (audioService.isPaused() && !same_list)) {
            playTrack(0);
        }
    } else {
        return;
    }
    autoPlayFirstTrack = false;
}

/**
 * Handles the transport buttons and the shuffle and repeat indicators; a null view is ignored.
 */
@Override
public void onClick(View v) {
    if (v == null) {
        return;
    }

    int viewId = v.getId();

    if (viewId == R.id.play) {
        // Play always hands this playlist to the service first, then asks it to play the current
        // index, or 0 with no playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.braralio.radio.extra.TRACK_INDEX",
                    (playlist != null ? playlist.getCurrentIndex() : 0));
            intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
            startService(intent);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    } else if (viewId == R.id.pause) {
        if (audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
            startService(intent);
        }
    } else if (viewId == R.id.stop) {
        if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
            startService(intent);
        }
    } else if (viewId == R.id.prev) {
        if (isPlaybackActive()) {
            Intent intent = new Intent(audioService.getPreviousAction(), null,
                    this, audioService.getClass());
            startService(intent);
        } else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    } else if (viewId == R.id.next) {
        if (isPlaybackActive()) {
            Intent intent = new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass());
            startService(intent);
        } else if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    } else if (viewId == R.id.indicator_shuffle) {
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
    } else if (viewId == R.id.indicator_repeat) {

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

            default:
                break;
        }
    }
}

/**
 * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
 */
@Override
public final void onItemClick(int index) {
    if (index < 0) {
        return;
    }
    playTrack(index);
    analyticsEventName();
    getActivityTitleForAnalytics();
}

private static String                   analyticsEventName() {
    return analyticsEventPrefix.toLowerCase() + "_event";
}

/**
 * The menu group id carries the action and the item id carries the playlist row, which
 * onContextItemSelected reads back; long-pressing row 2 with ringtones allowed adds group 1, item
 * 2. Invalid indexes or no playlist give an empty menu.
 */
@Override
public final void onCreateItemContextMenu (ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony; notification and alarm entries need only their
        // flags.
        if (allowRingtone && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (allowNotificationSound) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (allowAlarmSound) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (allowShare) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }
}

/**
 * The menu item id is the playlist row and the group id is the action; NO_POSITION marks the menu
 * header.
 */
@Override
public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();

    if (itemId == RecyclerView.NO_POSITION) {
        // Context menu selected on header. No action.
        return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
        // Groups 1 to 3 first need permission to write system settings: with it, the
        // storage-permission step follows; without it, the user is sent to the system settings
        // screen with the choice stored as pending.
        case 1:
            if (allowRingtone) {
                if (canWriteSettings()) {
                    setAsRingtoneAfterPermission(1, itemId);
                } else {
                    requestWriteSettings(1, itemId);
                }
                return true;
            }
            break;
        case 2:
            if (allowNotificationSound) {
                if (canWriteSettings()) {
                    setAsRingtoneAfterPermission(2, itemId);
                } else {
                    requestWriteSettings(2, itemId);
                }
                return true;
            }
            break;
        case 3:
            if (allowAlarmSound) {
                if (canWriteSettings()) {
                    setAsRingtoneAfterPermission(3, itemId);
                } else {
                    requestWriteSettings(3, itemId);
                }
                return true;
            }
            break;
        // Share builds the text from the selected item and falls back to the default station's
        // name when that text is empty.
        case 4:
            if (allowShare) {
                Intent sendIntent = null;

                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(itemId);
                    if (playlistItem != null) {
                        String nowPlayingText = buildNowPlayingText(playlistItem);
                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, shareSourceId));
                        }

                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
            break;
        // Track info stores the item and shows progress dialog 3, whose onPrepareDialog starts the
        // fetch; the selection is consumed even with no playlist.
        case 6:
            if (playlist != null) {
                AudioItem playlistItem = playlist.getItem(itemId);
                if (playlistItem != null) {
                    playlistItem.type.isLiveStream();

                    trackInfoItem = playlistItem;
                    showDialog(3);
                }
            }
            return true;
        // Download-then-play wraps a play intent in a PendingIntent that the cache service fires
        // when done; it also carries a PendingIntent to reload the playlist file. Each
        // PendingIntent gets a fresh IdGenerator request code, since PendingIntents differing only
        // in extras would otherwise be matched as the same one.
        case 11: // Cache download
            if ((playlist != null)) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null &&
                        audioItem.isCacheable() &&
                        !audioItem.type.isLiveStream()) {

                    int requestCode = IdGenerator.next();
                    Playlist playlistToQueue = playlist;
                    String title = audioItem.title;

                    Intent playIntent = new Intent("com.braralio.radio.audio.action.PLAY", null,
                            this, AudioService.class);
                    playIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
                    if (playlistToQueue != null) {
                        playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_ID", playlistToQueue.id);
                    }
                    playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio257846_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.braralio.radio.extra.TITLE", title);
                    }

                    Intent loadPlaylistIntent = Radio257846_PlaylistManager.createLoadIntent(
                            this, DEFAULT_PLAYLIST_FILENAME);
                    playIntent.putExtra("com.braralio.radio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(),
                                    loadPlaylistIntent, 0));

                    PendingIntent autoplayIntent = PendingIntent.getService(
                            this, requestCode, playIntent, 0);
                    if (autoplayIntent != null) {
                        // A bound cache service is called directly; otherwise the same download is
                        // requested by starting the service with an intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent intent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.braralio.radio.extra.AUTOPLAY", true);
                            intent.putExtra("com.braralio.radio.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
            break;
        // Queueing downloads without auto-play and refuses live streams and items that are not
        // cacheable, falling through to break.
        case 12: // Cache queue
            if ((playlist != null)) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null &&
                        audioItem.isCacheable() &&
                        !audioItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.queueDownload(audioItem.uri);
                        return true;
                    } else {
                        Intent intent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.braralio.radio.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
            }
            break;
        // Cancelling needs a bound cache service; without one the selection is still consumed with
        // nothing done.
        case 13: // Cancel cache download
            if ((playlist != null)) {
                if (audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
            }
            break;
        case 14:
        case 15:
            playTrack(itemId);
            analyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        // Pause and stop only act when the row is the service's current item on this same list.
        case 16:
            if (audioService != null) {
                if (playlist != null) {
                    boolean selected = (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId));
                    if (selected) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
            }
            break;
        case 17:
            if (audioService != null) {
                if (playlist != null) {
                    boolean selected = (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId));
                    if (selected) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
            }
            break;
        // Reset rewinds the player only for the current row on this list, and in every handled
        // case zeroes the cache progress for the row's URI and redraws the list.
        case 18:
            if (audioService != null) {
                if (playlist != null) {
                    boolean selected = (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId));
                    boolean handled = false;
                    if (selected) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            }
            break;
        case 19: // Delete Cache
            if ((playlist != null)) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(audioItem.uri);
                        return true;
                    } else {
                        Intent intent = new Intent("com.braralio.radio.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
    }
    // Groups that break out without acting still return true here, so the selection never reaches
    // the base class.
    return true;
}

/**
 * Applies the mode to both the local and the service playlists and persists it as PLAYLIST_MODE
 * with a synchronous commit, so the next getPlaylistMode reads it; a toast appears only for a
 * non-empty message, and the options menu passes null.
 */
private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
        playlist.shuffleMode = mode;
    }

    Playlist servicePlaylist = null;

    if (audioService != null) {
        servicePlaylist = audioService.getPlaylist();
    }

    if (servicePlaylist != null) {
        servicePlaylist.shuffleMode = mode;
    }

    SharedPreferences prefs = getPrefs();

    if (prefs != null) {
        SharedPreferences.Editor prefsEditor = prefs.edit();

        if (prefsEditor != null) {
            prefsEditor.putString("PLAYLIST_MODE", mode.name());
            prefsEditor.commit();
        }
    }

    if (message != null && message.length() > 0) {
        showToast(message);
    }
}

/**
 * The service receives the repeat mode through its setter, the local playlist through its field,
 * and the choice is persisted as REPEAT_MODE.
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
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
            prefsEditor.putString("REPEAT_MODE", mode.name());
            prefsEditor.commit();
        }
    }

    if (message != null && message.length() > 0) {
        showToast(message);
    }
}

private SharedPreferences getPrefs() {
    SharedPreferences prefs = getSharedPreferences(playerPrefsName, MODE_PRIVATE);
    return prefs;
}

/**
 * Sets the local current index even without a service, then plays only when the adapter has an
 * item at that index and a service exists. trackTitleView is nulled so the next refresh reloads
 * the title, and the play intent doubles as the bind intent when no connection exists yet.
 */
private void playTrack(int index) {
    if (playlist != null) {
        playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem currentItem = (adapter != null ?
            (AudioItem) adapter.getItem(index) : null);
    if (currentItem != null &&
            audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", index);

        startService(intent);
        trackTitleView = null;

        // If we haven't already established a connection to the service,
        // do so now.
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }
}

/**
 * Null or empty messages are dropped; otherwise the single cached toast gets the new text and is
 * shown again.
 */
private final void showToast(String message) {
    if (message == null || message.length() <= 0) {
        return;
    }
    if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null) {
        toast.setText(message);
        toast.show();
    }
}

/**
 * The view is looked up lazily because onStop drops some view references and this can run before
 * any lookup.
 */
private void setElapsedText(String elapsedText) {
    if (timeCurrentView == null) {
        timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
        timeCurrentView.setText(elapsedText);
    }
}

/**
 * The pause button is shown only when playing is true and this list is the service's list; in
 * every other case the play button is shown, so at most one of the two is visible.
 */
private final void updatePlayPauseVisibility(boolean playing) {
    boolean showPlaying = playing && isPlaybackActive();

    if (playButton == null) {
        playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
        if (showPlaying) {
            playButton.setVisibility(View.GONE);
        } else {
            playButton.setVisibility(View.VISIBLE);
        }
    }

    if (pauseButton == null) {
        pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
        if (showPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            pauseButton.setVisibility(View.GONE);
        }
    }
}

/**
 * A colour of -1 means take the toolbar theme's title text colour; if no toolbar theme is found,
 * controlsColor keeps its previous value. tintedControlsColor is derived from the toolbar theme
 * and controlsColor; the play, pause and stop icons and both texts are painted with controlsColor.
 */
private void applyColorTheme(int swatchPrimaryColor) {
    if (swatchPrimaryColor == -1) {
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            swatchPrimaryColor = ThemeUtils.getTitleTextColor(ThemeUtils.obtainStyle(this, themeResId));
            controlsColor = swatchPrimaryColor;
        }
    } else {
        controlsColor = swatchPrimaryColor;
    }

    tintedControlsColor = controlsColor;

    int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
        tintedControlsColor = ThemeUtils.getTintColor(ThemeUtils.obtainStyle(this, themeResId), controlsColor);
    }

    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
        playView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
        pauseView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
    if (trackTitleTextView != null) {
        trackTitleTextView.setTextColor(controlsColor);
    }
    TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentTextView != null) {
        timeCurrentTextView.setTextColor(controlsColor);
    }
    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null) {
        stopView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
    }
}

/**
 * A primary swatch of -1 leaves the controls background unchanged; the title swatch colour is
 * passed on, and -1 there falls back to the theme colour.
 */
@Override
protected void onToolbarSwatchReady(int swatchPrimaryColor, int swatchTitleColor) {
    if (swatchPrimaryColor != -1) {
        controlsBackgroundColor = swatchPrimaryColor;
        LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
        if (layout != null) {
            layout.setBackgroundColor(controlsBackgroundColor);
        }
    }

    applyColorTheme(swatchTitleColor);
}

/**
 * Sets up the controls and list, restores saved state, reads auto-play from a fresh launch intent,
 * and then either asks the manager for the playlist or builds one from resources; the services are
 * bound later, in onStart.
 */
@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio257846_activity_title);

    // The controls come from inflating radio_controls into the stub; with NO_ID as the inflated id
    // the inflated layout keeps its own ids, which the button lookups below rely on.
    ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
    if (controls != null) {
        controls.setLayoutResource(R.layout.radio_controls);
        controls.setInflatedId(View.NO_ID);
        View container = controls.inflate();
        if (container == null) {
            controls.setVisibility(View.GONE);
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

    // Many later methods use recyclerView without a null check, so the layout must provide this
    // view.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (shareSourceId == -1) {
        shareSourceId = StationNames.getDefaultId(this);
    }

    boolean restoredTrackInfo = false;
    boolean restoredShowingTrackInfo = false;

    // The track-info fields, title, refresh flags and expandable flag are restored so a rotation
    // keeps an open info dialog and the refresh spinner.
    if (savedInstanceState != null) {
        restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        showingTrackInfo = restoredShowingTrackInfo;
        lastBad7Html = savedInstanceState.getString("LastBad7Html");
        trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        if (trackInfoItem != null) {
            restoredTrackInfo = true;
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
            setTrackTitleText(statusText);
        }

        startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Auto-play is read only when there is no saved state, so a rotation does not replay the
    // track.
    Intent intent = getIntent();
    if (intent != null && savedInstanceState == null) {
        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayFirstTrack = false;

    // When the manager is idle, an expandable playlist is loaded through it, with max age 0 if
    // track-info state was being shown or fetched, and a fixed playlist is built straight from the
    // four resource arrays and displayed at once.
    if (!Radio257846_PlaylistManager.isLoading(this)) {
        playlistIsExpandable = Playlist.isExpandable(this,
                TYPES_RES_ID, PLAYLIST_RES_ID);
        if (playlistIsExpandable) {
            needRefreshAction = true;
            long maxAge = maxAgeMillis;
            if (showingTrackInfo || restoredShowingTrackInfo || restoredTrackInfo) {
                maxAge = 0;
            }
            loadPlaylist(maxAge);
        } else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

            expander.folder =
                    "Radio257846/radio_playlist_974051_650123_257846";

            Playlist.PlaylistExpander resourceExpander = expander.addTracks (this,
                    PLAYLIST_RES_ID,
                    TITLES_RES_ID,
                    DESCRIPTIONS_RES_ID,
                    TYPES_RES_ID);
            resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceExpander.shuffleMode = getPlaylistMode();
            resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
            resourceExpander.ownerClassName = getClass().getName();
            playlist = resourceExpander.build();

            refreshPlaylistView();
        }
    } else {
        if (savedInstanceState == null) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    TYPES_RES_ID, PLAYLIST_RES_ID);
            needRefreshAction = playlistIsExpandable;
        }
        if (Radio257846_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
        }
    }

    // Volume keys on this screen adjust the music stream rather than the ringer.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Get the screen rotation
    final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
        screenRotation = display.getRotation();
    }

    // Colours the controls from the theme until onToolbarSwatchReady supplies swatch colours.
    applyColorTheme(-1);
}

/**
 * The share action is forced into the toolbar or removed; the refresh item is kept only when a
 * refresh action is needed, and a spinner requested before the menu existed is started now.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.radio_list_options_menu, menu);


    if (showShareAction) {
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
        if (startProgressWhenActionReady) {
            // Set the refresh menu item to progress, as opposed to its resting state:
            startRefreshAnimation();
        }
    } else {
        refreshMenuItem = null;
        menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
}

@Override
public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
}

/**
 * Actions left with localAction false go on to the base class, whose answer becomes the return
 * value.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) {
    boolean localAction;

    localAction = true;
    int id = item.getItemId();

    String nowPlayingText;

    switch (id) {
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            break;

        // Share text prefers the service's now-playing title, skipping the no_track placeholder,
        // plus a shareable URI; without a service track it uses the local current item; if still
        // empty, the default station's name is used.
        case R.id.share:
            // Default text if all else fails.
            nowPlayingText = "";

            if ((audioService != null) &&
                    audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();

                if (title != null &&
                        title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) &&
                        currentItem.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.uri;
                }
            } else if ((playlist != null) &&
                    (playlist.getCurrentIndex() != -1)) {
                AudioItem currentItem = playlist.getCurrentItem();

                nowPlayingText = buildNowPlayingText(currentItem);
            }

            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, shareSourceId));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(sendIntent);
            break;

        // This action always shows the no-current-track message.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        // Shuffle items change the mode silently and still pass the item on to the base class.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            localAction = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            localAction = false;
            break;

        // Repeat items act only with a playlist; without one they pass to the base class.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                localAction = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                localAction = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                localAction = false;
            }
            break;

        // The scroll position and current track are saved before expansion replaces the playlist,
        // so refreshPlaylistView can restore the scroll afterwards.
        case R.id.refresh:
            savePlaybackState();  // Save list position and current track

            expandPlaylist();

            analyticsEventName();
            getActivityTitleForAnalytics();

            break;

        default:
            localAction = false;
            break;
    }

    if (!localAction) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    return true;
}

@Override
protected void onResume() {
    super.onResume();
}

/**
 * Saving in onPause keeps the scroll row and track even if the process is stopped before onStop.
 */
@Override
protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
}

/**
 * Binds the audio and cache services and registers the three receivers; because binding is
 * asynchronous, the refresh at the end only does anything if a service reference is already
 * present, and onServiceConnected refreshes again.
 */
@Override
protected void onStart() {
    super.onStart();

    // The activity is about to become visible.
    playerType = PodcastPreferences.getPlayerType(this);

    // Both flags are checked so a bind already issued by playTrack or an earlier start is not
    // issued again.
    if (!audioServiceBound &&              // if we're not already connected to the audio service and
            !audioServiceBinding) {        // we haven't already initiated a bind attempt

        audioServiceBinding = true;
        Intent intent = new Intent("com.braralio.radio.audio.action.START", null,
                this, AudioService.class);
        intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache service is bound beside the audio service; audioCacheConnection takes it from there.
    if (!audioCacheServiceBound) {
        bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Receivers are created only when null, so repeated starts without an onStop never register
    // twice.
    if (audioServiceReceiver == null) {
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

    if (setRingtoneReceiver == null) {
        IntentFilter filter;

        filter = new IntentFilter("com.braralio.radio.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.braralio.radio.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        setRingtoneReceiver = new SetRingtoneReceiver();
        if (setRingtoneReceiver != null) {
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
    }

    if (playlistManagerReceiver == null) {
        IntentFilter filter;

        filter = new IntentFilter(
                "com.braralio.radio.Radio257846.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction(
                "com.braralio.radio.Radio257846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(
                "com.braralio.radio.Radio257846.PlaylistManager.broadcast.PLAYLIST_SAVED");
        filter.addAction(
                "com.braralio.radio.Radio257846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction(
                "com.braralio.radio.Radio257846.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        playlistManagerReceiver = new PlaylistManagerReceiver();
        if (playlistManagerReceiver != null) {
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    refreshPlaybackUi();
}

/**
 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
 * unbinds both services, unregisters the receivers, and drops cached views so the next start looks
 * them up again.
 */
@Override
protected void onStop() {
    super.onStop();

    // The activity is no longer visible.
    if (playlistIsExpandable &&
            !Radio257846_PlaylistManager.isSaving(this)) {
        savePlaylist();
    }

    if (cacheSyncTask != null) {
        cacheSyncTask.cancel(true);
        cacheSyncTask = null;
    }

    if (audioServiceBound) {
        unbindService(audioServiceConnection);
        audioServiceBound = false;
        audioServiceBinding = false;
    }

    if (audioCacheServiceBound) {
        unbindService(audioCacheConnection);
        audioCacheServiceBound = false;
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

    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
}

/**
 * OK and Cancel share one listener, which tells them apart by the whichButton argument; dismissing
 * the dialog goes to the separate cancel listener.
 */
private void showConfirmDialog(String msg,
                               DialogInterface.OnClickListener selectListener,
                               DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder
            builder = new android.support.v7.app.AlertDialog.Builder(this);

    builder.setMessage(msg)
            .setPositiveButton(android.R.string.ok, selectListener)
            .setNegativeButton(android.R.string.cancel, selectListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
}

@Override
protected void onUserLeaveHint() {
}

/**
 * The manager saves the playlist it finds in its static slot, so this one is published there
 * before the save request starts.
 */
private void savePlaylist() {
    Intent intent = new Intent("com.braralio.radio.Radio257846.PlaylistManager.action.SAVE",
            null, this, Radio257846_PlaylistManager.class);
    intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME",
            DEFAULT_PLAYLIST_FILENAME);
    Radio257846_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
}

/**
 * Stores the first fully visible row (0 when none is fully visible) and, with a playlist, its
 * player state name and current index into getPreferences(0).
 */
private void savePlaybackState() {
    if (layoutManager == null) {
        return;
    }

    int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

    if (firstVisibleItem == RecyclerView.NO_POSITION) {
        firstVisibleItem = 0;
    }
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putInt("listIndex", firstVisibleItem);
            if (playlist != null) {
                editor.putString("playerState",
                        playlist.playerState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
        }
    }
}

/**
 * The request code is the pending ringtone type, so 1, 2 and 3 map to ringtone, notification and
 * alarm; a grant applies the pending row, and the pending choice is cleared whatever the outcome.
 */
@Override
public void onRequestPermissionsResult(int requestCode,
                                       String[] permissions,
                                       int[] grantResults) {

    switch (requestCode) {
        case 1 : {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case 2 : {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case 3 : {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    pendingPermissionType = -1;
    pendingPermissionIndex = -1;
}

/**
 * Checks run in order: external storage mounted, valid row, not a live stream, and telephony for
 * the ringtone type; each failure shows a toast naming the sound type. Success hands the item,
 * folder and type to SetRingtoneService.
 */
private void setAsRingtone(int index, int type) {
    String state = Environment.getExternalStorageState();

    if (!Environment.MEDIA_MOUNTED.equals(state)) {
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                        ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        return;
    }

    if (playlist != null) {
        AudioItem item = null;

        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }

        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.braralio.radio.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    } else {
        Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
    }
}

/**
 * Before Android M there is no separate system-settings permission, so it counts as granted; from
 * M on Settings.System.canWrite decides.
 */
private boolean canWriteSettings() {
    boolean writeSettingsResult = true;

    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        writeSettingsResult = Settings.System.canWrite(this);
    }

    return writeSettingsResult;
}

/**
 * OK opens the system screen for modifying settings for this package; its result returns to
 * onActivityResult under request code 50, which continues with the pending choice stored here.
 */
private void requestWriteSettings(final int type, final int index) {
    pendingPermissionType = type;
    pendingPermissionIndex = index;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    switch(whichButton) {
                        case DialogInterface.BUTTON_POSITIVE :
                            // OK clicked - ask the user to allow modifying system settings
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.braralio.radio"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE :
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                            break;
                        default :
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface. OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
            });
}

/**
 * With the refresh item present its action view is expanded at once; otherwise the request is
 * remembered for onCreateOptionsMenu.
 */
private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
        android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        startProgressWhenActionReady = false;
    } else {
        startProgressWhenActionReady = true;
    }
}

/**
 * The pending-spinner flag is cleared even without a menu item, so a later menu creation does not
 * start one.
 */
private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenActionReady = false;
}

/**
 * Dialog 2 shows the inflated track-info view and dialog 3 is a progress spinner; both OK and
 * cancel on dialog 2 clear showingTrackInfo.
 */
@Override
protected Dialog onCreateDialog(int id) {
    switch (id) {
        case 2 : {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView =
                    inflater.inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    showingTrackInfo = false;
                                }
                            })
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                    .create();
        } case 3 : {
            final ProgressDialog progressDialog;

            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            // Cancelling the spinner cancels the fetch, forgets the item and removes dialog 3, but
            // only while a task is running.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        // Removing the managed dialog makes the next showDialog(3) create it again
                        // instead of reusing this instance.
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        } default : {
            return super.onCreateDialog(id);
        }
    }
}

/**
 * For dialog 2, while showingTrackInfo is set, each field fills its row or hides its heading, rule
 * line and text when empty; for dialog 3, the fetch for trackInfoItem starts each time the dialog
 * is shown.
 */
@Override
protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                TextView state;

                state = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (state != null) {
                    // An empty or missing title shows the track_has_no_title text instead of a
                    // blank row.
                    state.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title)));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out the
                        // description, when the ScrollView has content to scroll.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        }
    } else if (id == 3) {
        // Live streams use StreamInfoTask for a URL that passes isNewUrl, and otherwise go
        // straight to loadTrackInfo with empty metadata; other items use AssetInfoTask for bundled
        // assets and RemoteInfoTask for remote URIs, each reporting back through its listener.
        final AudioItem infoItem = trackInfoItem;
        if (infoItem != null) {
            if (infoItem.type.isLiveStream()) {
                if (isNewUrl(infoItem.uri)) {
                    trackInfoItem = infoItem;

                    StreamInfoTask.ResultListener receiver;

                    receiver = new Radio257846StreamInfoListener(this, infoItem);
                    StreamInfoTask streamInfoTask = new StreamInfoTask(receiver);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{ infoItem.uri });
                } else {
                    // Already requested this URL, so show the track info without stream metadata.
                    loadTrackInfo(infoItem, ShoutcastInfo.empty());
                }
            } else {
                trackInfoItem = infoItem;

                TrackInfoCallback receiver;

                receiver = new Radio257846TrackInfoCallback(this, infoItem);

                if (infoItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(receiver);
                    trackInfoTask = assetInfoTask;
                    try {
                        String url = infoItem.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        // The asset path is the playlist folder plus "/" plus the item URI: folder
                        // "f" with URI "a.mp3" opens "f/a.mp3", and a null or empty folder opens
                        // "a.mp3".
                        String directFileName =
                                (audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + url : url);
                        AssetManager assets = getAssets();

                        AssetFileDescriptor assetFd = assets.openFd(directFileName);
                        assetInfoTask.execute(new AssetFileDescriptor[]{ assetFd });
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio257846TrackInfoFallback(this, infoItem));
                        }
                    }
                } else {
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(receiver);
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{ infoItem.uri });
                }
            }
        } else { // item == null
            // No item to fetch, so the progress dialog is removed on a later message rather than
            // inside onPrepareDialog, and a toast tells that no info came.
            if (handler != null) {
                handler.post(new Radio257846TrackInfoErrorToast(this));
            }
        }
    }
}

/**
 * Clears the fetch state at once, then on the handler removes the progress dialog, builds the
 * dialog text and shows dialog 2. For a song title "X" the title becomes the item title, two line
 * separators and "X"; the stream block lists online or offline status, listeners, peak, max and
 * bitrate, one per line.
 */
void loadTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
        handler.post(new Runnable() {
            public void run() {
                removeDialog(3);

                String trackTitle;
                String shoutCast;

                // The empty-metadata check compares by identity with ShoutcastInfo.empty(), so an
                // equal but separate object still builds the stream block.
                if (info != null && (info != ShoutcastInfo.empty())) {
                    String newLine = System.getProperty("line.separator");
                    String infoDescription = info.getSongTitle();
                    trackTitle = (infoDescription.length() > 0 ?
                            item.title + newLine + newLine + infoDescription :
                            item.title);

                    shoutCast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                    shoutCast += newLine;
                    shoutCast += getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners);
                    shoutCast += newLine;

                    shoutCast += getString(R.string.metadata_peak_listeners, info.peakListeners);

                    shoutCast += newLine;
                    shoutCast += getString(R.string.metadata_max_listeners, info.maxListeners);
                    shoutCast += newLine;

                    shoutCast += getString(R.string.metadata_bitrate, info.bitrate);

                } else {
                    trackTitle = item.title;
                    shoutCast = "";
                }

                trackInfoTitle = trackTitle;
                trackInfoShoutcast = shoutCast;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewUrl(item.uri);
            }
        });
    }
}

/**
 * True for any non-null URL that differs from lastBad7Html; a null URL is never new.
 */
private boolean isNewUrl(String urlString) {
    return ((urlString != null) &&
            !urlString.equals(lastBad7Html));
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
}

/**
 * Marks that a configuration change is retaining this instance; onPause clears it again.
 */
@Override
public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
}

/**
 * Only expandable playlists are re-synced on restart: the ad is refreshed, and the manager's saved
 * status picks between expanding again (EXPANDED) and loading with the 24-hour age (SAVED); any
 * other status does nothing.
 */
@Override
protected void onRestart() {
    super.onRestart();
    if (playlistIsExpandable) {
        AdHelper.refresh();

        PlaylistStatus status = Radio257846_PlaylistManager.readStatus(this);

        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(maxAgeMillis);
        }
    }
}

@Override
protected void setContentView() {
    setContentView(R.layout.audio_main);
}

/**
 * The description scroll is captured only while dialog 2 is showing and its view exists; otherwise
 * no scroll key is written and onCreate reads the default 0.
 */
@Override
public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (trackInfoItem != null) {
        savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBad7Html);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
        if (trackInfoView != null) {
            View scrollTextView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollTextView != null) {
                trackInfoScrollY = scrollTextView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
    savedInstanceState.putString("StatusText", statusText);
}

@Override
protected boolean getHandleCustomWindowColor() {
    return false;
}

@Override
protected boolean isToolbarEnabled() {
    return true;
}

@Override
protected boolean isDetailActivity() {
    return false;
}

@Override
protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
}

/**
 * Possible parent activities come from the activity_000_classes string array.
 */
@Override
public String[] getParentClassNamesArray() {
    Resources res = getResources();
    String[] classNames = res.getStringArray(R.array.activity_000_classes);
    return classNames;
}

@Override
protected String getActivityTypeForAnalytics() {
    return analyticsEventPrefix;
}

/**
 * Request code 50 is the return from the system settings screen: if writing is now allowed and a
 * choice is still pending, the storage-permission step runs with it; otherwise the pending choice
 * is cleared.
 */
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    switch (requestCode) {
        case 50: {
            if(canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    setAsRingtoneAfterPermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
            break;
        }
        default: {
            break;
        }
    }

    super.onActivityResult(requestCode, resultCode, data);
}

/**
 * Cancels a running info fetch, stops the blink and drops the service reference; unbinding and
 * receivers were already handled in onStop.
 */
@Override
protected void onDestroy() {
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

@Override
public void onBackPressed() {
    super.onBackPressed();
}
}
