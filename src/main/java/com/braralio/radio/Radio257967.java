/*
 * Runs a radio playlist screen: it builds or loads a track list, shows it in a RecyclerView, and
 * sends play, pause, stop and per-track menu actions to a bound AudioService, with an
 * AudioCacheService bound beside it for download state. onStart binds both services and registers
 * three local broadcast receivers; onStop saves an expandable playlist, cancels the cache sync
 * task, unbinds and unregisters. The playlist, audioService and cacheService fields are therefore
 * shared by lifecycle callbacks, service connections and receivers. Loading and expanding the
 * playlist run in a separate PlaylistManager service, whose broadcasts swap a new Playlist into
 * the field, sync it with the audio service and redraw the list. Track details are fetched by
 * background tasks behind a wait dialog and then shown in an info dialog whose text survives
 * recreation through the saved instance state.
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
 * The activity is itself the click listener for the control buttons and the item-click and
 * context-menu listener handed to PlaylistAdapter in refreshPlaylistView, so taps on rows and
 * buttons all come back into this object's onClick, onItemClick and onCreateItemContextMenu.
 */
public class Radio257967 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * One static checker is shared by every instance of this activity; isParentReachable asks it
     * whether the "material" parent can be reached from this screen.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    /**
     * Walks the playlist on a background thread and brings each item's cache record into line with
     * the files on disk and with what the audio service is playing. It returns true when any
     * record was changed, so that onPostExecute can redraw the list. The owner field must be
     * assigned before execute, because doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio257967 owner;

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            // Set by any step that writes to the cache service; it becomes the task's result and
            // decides whether the list is redrawn.
            boolean bChanged = false;
            if (owner.playlist != null && owner.cacheService != null)
            {
                // Both settings are read once per run. With caching off, bSafeSyncMediaFiles is
                // false, so no file check can succeed and every record marked as downloaded is
                // treated as having lost its file and is cleared below.
                boolean bSafeSyncMediaFiles = CacheSettings.isCacheEnabled();
                boolean bAllowDownloads = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null)
                {
                    // Only items of the playlist the service is using can be its current item; for
                    // any other playlist an empty item is used, so that item.matches below has a
                    // non-null value to compare against.
                    boolean bIsCurrentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (bIsCurrentPlaylist)
                    {
                        currentItem = owner.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }
                    // The size is read once; the loop also checks isCancelled on every pass, so
                    // onStop's cancel(true) ends the walk between items.
                    int itemCount = owner.playlist.size();
                    for (int ii = 0; ii < itemCount && !isCancelled(); ++ii)
                    {
                        AudioItem item = owner.playlist.getItem(ii);
                        if (item != null)
                        {
                            String sourceUri = item.uri;
                            CacheItem cacheItem;
                            // Computed for every item, including items the cache does not know,
                            // because the play-state step at the end of the loop runs whether or
                            // not the item has a cache record.
                            boolean bIsCurrentItem = item.matches(currentItem);
                            // Only items that already have a cache record are reconciled; an item
                            // with no record goes straight to the play-state step.
                            if (owner.cacheService.containsItem(sourceUri))
                            {
                                cacheItem = owner.cacheService.getCacheItem(sourceUri);
                                // Two fields describe a download, the downloaded flag and the
                                // state. The flag being true with the file missing clears the
                                // flag; the flag being false while the state is DOWNLOADED is
                                // handled in the else branch below.
                                if (cacheItem.downloaded)
                                {
                                    boolean bCanPlay = false;
                                    if (bSafeSyncMediaFiles &&
                                            owner.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0)
                                    {
                                        // The cache service maps the stored file name to a full
                                        // path; a record with a null or empty file name never
                                        // reaches this check and counts as having no file.
                                        File file = new File(owner.cacheService.getFilePath(cacheItem.fileName));
                                        if (file != null && file.exists())
                                        {
                                            bCanPlay = true;
                                        }
                                    }
                                    if (!bCanPlay)
                                    {
                                        // Marked as downloaded, but the file is not there.
                                        owner.cacheService.setDownloaded(sourceUri, false);
                                        bChanged = true;
                                    }
                                }
                                else
                                {
                                    // Here the state says DOWNLOADED but the flag does not. If the
                                    // file exists, the flag is set to match the state; otherwise
                                    // the state drops to NONE. Either way the record changed, so
                                    // bChanged is set for both outcomes.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean bCanPlay = false;
                                        if (bSafeSyncMediaFiles && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            File file = new File(owner.cacheService.getFilePath(cacheItem.fileName));
                                            if (file != null && file.exists())
                                            {
                                                bCanPlay = true;
                                            }
                                        }
                                        if (bCanPlay)
                                        {
                                            owner.cacheService.setDownloaded(sourceUri, true);
                                        }
                                        else
                                        {
                                            // There is no file, so the item is no longer cached.
                                            owner.cacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                                        }
                                        bChanged = true;
                                    }
                                }

                                // Reads cacheItem as fetched at the top of this item. A QUEUED
                                // item is handed to queueDownload only when auto-download is on,
                                // the item is cacheable and it is not a live stream.
                                if (bAllowDownloads && cacheItem.state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable())
                                    {
                                        if (!item.type.isStream()) {
                                            owner.cacheService.queueDownload(item.uri);
                                        }
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.PLAYING ||
                                        cacheItem.state == CacheItem.CacheState.STREAMING)
                                {
                                    // The cache item is marked as playing, but it is not the current item,
                                    // so it is marked as stopped.
                                    if (!bIsCurrentPlaylist || !bIsCurrentItem)
                                    {
                                        // An item recorded as PLAYING or STREAMING that is not the
                                        // service's current item, or that belongs to another
                                        // playlist, is set to STOPPED, so at most the current item
                                        // keeps a playing status.
                                        owner.cacheService.setStatus(sourceUri, CacheItem.CacheState.STOPPED);
                                        bChanged = true;
                                    }
                                }
                            }
                            // The current item takes its status from the live service: STREAMING
                            // or PLAYING while playing, PAUSED while paused. A stopped current
                            // item keeps whatever status the steps above left it with. These calls
                            // run even when the item had no cache record before.
                            if (bIsCurrentPlaylist && bIsCurrentItem)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.cacheService.setStatus(sourceUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        owner.cacheService.setStatus(sourceUri, CacheItem.CacheState.PLAYING);
                                    }
                                    bChanged = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.cacheService.setStatus(sourceUri, CacheItem.CacheState.PAUSED);
                                    bChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // The audio service isn't bound, but the audio cache is.
                    int itemCount = owner.playlist.size();
                    // Same file checks as the branch above, without any play-state step: with no
                    // audio service there is no current item to compare against, and QUEUED items
                    // are not started from this branch.
                    for (int ii = 0; ii < itemCount && !isCancelled(); ++ii)
                    {
                        AudioItem item = owner.playlist.getItem(ii);
                        if (item != null)
                        {
                            String sourceUri = item.uri;
                            CacheItem cacheItem;
                            if (owner.cacheService.containsItem(sourceUri))
                            {
                                cacheItem = owner.cacheService.getCacheItem(sourceUri);
                                if (cacheItem.downloaded)
                                {
                                    boolean bCanPlay = false;
                                    if (bSafeSyncMediaFiles &&
                                            owner.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0)
                                    {
                                        File file = new File(owner.cacheService.getFilePath(cacheItem.fileName));
                                        if (file != null && file.exists())
                                        {
                                            bCanPlay = true;
                                        }
                                    }
                                    if (!bCanPlay)
                                    {
                                        // Marked as downloaded, but the file is not there.
                                        owner.cacheService.setDownloaded(sourceUri, false);
                                        bChanged = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean bCanPlay = false;
                                        if (bSafeSyncMediaFiles && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            File file = new File(owner.cacheService.getFilePath(cacheItem.fileName));
                                            if (file != null && file.exists())
                                            {
                                                bCanPlay = true;
                                            }
                                        }
                                        if (bCanPlay)
                                        {
                                            owner.cacheService.setDownloaded(sourceUri, true);
                                        }
                                        else
                                        {
                                            // There is no file, so the item is no longer cached.
                                            owner.cacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                                        }
                                        bChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Every path returns a non-null Boolean, so the unboxing in onPostExecute never meets
            // null.
            Boolean bReturnValue = new Boolean(bChanged);
            return bReturnValue;
        }

        /**
         * AsyncTask calls onCancelled instead of onPostExecute after a cancel, so a cancelled run
         * leaves the list as it was.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The isCancelled check also covers a cancel that arrives after doInBackground has
            // returned.
            Boolean bChanged = (Boolean)result;
            if (isCancelled() || !bChanged)
            {
                // Nothing to redraw.
            }
            else
            {
                if (bChanged)
                {
                    // The cache status of the list items may have changed, so they are redrawn.
                    if (owner.recyclerView != null)
                    {
                        // The whole list is redrawn, because the walk does not record which rows
                        // changed.
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * As an int, 0xFFFFFFFF equals -1, so the check in onCreate always replaces this value with
     * StationNames.getDefaultId(this). It is used as a station index, passed to
     * StationNames.getName for the fallback share text.
     */
    int defaultColor = 0xFFFFFFFF;
    /**
     * Cancelled and cleared in onStop, so a walk never outlives the service bindings it reads
     * from.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is saved across recreation and applied
     * in a posted call in onPrepareDialog; showTrackInfoDialog resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * The info dialog's text fields are filled by showTrackInfoDialog, written out in
     * onSaveInstanceState and read back in onCreate, so the dialog can be rebuilt after
     * recreation. A null or empty field hides its whole section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched; non-null means a lookup is pending. It is saved as
     * "GettingTrackInfo", and on restore its presence counts as the info dialog being shown. It is
     * cleared when the result dialog is posted, when the wait dialog is cancelled and in
     * onDestroy.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup; StreamInfoTask, AssetInfoTask and RemoteInfoTask instances are all
     * stored here, so the wait dialog's cancel and onDestroy can stop any of them through one
     * field.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The URI that isNewBadHtml compares against. When a stream's URI equals it, onPrepareDialog
     * skips the network lookup and shows the dialog with empty stream info. volatile makes a write
     * from another thread visible to the UI thread; the value is also kept across recreation.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays need expanding by the PlaylistManager service. It gates loading
     * in onCreate and onRestart, saving in onStop, and whether the refresh action is shown.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both a playlist and the service are ready;
     * onServiceConnected and refreshPlaylistView clear it after acting on it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set while the activity hands over a retained instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is saved and
     * restored so a recreated menu matches.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean progressPending;
    private MenuItem refreshMenuItem;
    protected LinearLayoutManager layoutManager;

    boolean showingTrackInfo;
    private static boolean firstRun = true;
    private CacheTask queuedAction;
    /**
     * These two remember which sound request (1 ringtone, 2 notification, 3 alarm) and which track
     * wait on a permission dialog or the system settings screen. -1 means none, and each path that
     * finishes or abandons a request sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from the stored preference in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * A single Toast is reused, so rapid taps replace its text instead of queuing a series of
     * toasts.
     */
    private Toast toast = null;
    /**
     * Default colors used until applyColorScheme replaces them with theme or swatch colors.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBindRequested is set as
     * soon as bindService is called; together they keep onStart from binding a second time while a
     * bind is still pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on; with these values only the share entry is added among the
     * four.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Tracks the cache binding on its own, because the cache and audio services connect and
     * disconnect independently.
     */
    private boolean cacheConnected;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister the three
     * receivers, so onCreate must have run first.
     */
    private LocalBroadcastManager broadcastManager;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread, so Runnables posted to it
     * touch views safely from background callbacks.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on first creation.
     * It is used once, by onServiceConnected or refreshPlaylistView, whichever finds the playlist
     * and service ready, and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    private int displayRotation = -1;
    private int swatchColor;

    /**
     * Set in onCreate; several methods call getAdapter on it without a null check, so it must be
     * found in the layout.
     */
    protected RecyclerView recyclerView;

    /**
     * Views looked up lazily and cached. onStop sets titleView and progressBar back to null so
     * they are found again later; progressBar is only looked up in the Stopped branch of the
     * receiver, so until then the progress code takes its no-seekbar path.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private SeekBar progressBar;

    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The list shown on screen. It can be replaced by the service's own matching playlist on
     * connection, or by the playlist delivered in a PlaylistManager broadcast.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Last text given to setTitleText, kept even when the title view is missing, so it can be
     * saved and restored and compared with the "no track" text.
     */
    private String statusText;
    /**
     * On connection the activity takes the service object, refreshes the controls, reconciles its
     * playlist with the one the service holds and then performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The later null checks on audioService allow for serviceRef.get() giving null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused player on this activity's playlist starts the blinking time display right
            // after connection, matching what the Paused broadcast would do.
            if ((audioService != null) && (isPlaylistActive()) &&
                    (audioService.getState() == AudioService.PlayerState.Paused))
            {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Synchronize this activity with the audio service.
            if (playlist != null && audioService != null)
            {
                // An empty service gets this activity's list; a service already holding a matching
                // list keeps it and this activity adopts that object, so the adapter and the
                // service share one Playlist instance. A different, non-matching list in the
                // service is left alone.
                Playlist asPlaylist = audioService.getPlaylist();
                if (asPlaylist == null || asPlaylist.size() == 0)
                {
                    // Populate the service with the track list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(asPlaylist))
                {
                    // Use the service's playlist, also in the track adapter.
                    playlist = asPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(asPlaylist);
                    }
                }

                // An index from the launching intent takes priority over pendingAutoPlay; both run
                // only after the service's playlist has been settled above, and both flags are
                // cleared so the play happens once.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared here; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            // Same binder pattern as the audio service; the cached object is used directly by the
            // context menu actions when it is not null.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheConnected = true;
            // changeCache is called before mergeAndDelete, so the merge runs against the cache
            // file just selected.
            cacheService.changeCache("audio_cache.dat");
            cacheService.mergeAndDelete("Radio257967_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // The bind itself is kept by the system; only the flag is cleared, so onStop does not
            // unbind again.
            cacheConnected = false;
            // Remove any action that hadn't been performed yet.
            queuedAction = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible; it is started when playback
     * pauses and stopped, with the view made visible again, when playback prepares, plays or
     * stops.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
    });

    /**
     * Shows the service's playback position and posts itself again one second later while the
     * service is playing, so the display ticks until playback stops. A position of -1 shows
     * "0:00". With no seekbar the repost goes through currentTimeView instead.
     */
    private Runnable progressUpdater = new Runnable(){
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (progressBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        progressBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * An argument of -1 means no color was supplied: the toolbar theme's title color is used, and
     * if the theme attribute is missing textColor keeps its current value. Opaque white,
     * 0xFFFFFFFF, is also -1 as an int and takes the theme path. accentColor is derived from the
     * theme's tint, then the play, pause and stop icons and the title and time texts take
     * textColor.
     */
    private void applyColorScheme(int accentFromSwatch)
    {
        if (accentFromSwatch == -1)
        {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentFromSwatch = ThemeUtils.getTitleTextColor(ThemeUtils.obtainStyle(this, toolbarThemeId));
                textColor = accentFromSwatch;
            }
        }
        else
        {
            textColor = accentFromSwatch;
        }
        accentColor = textColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentColor = ThemeUtils.getTintColor(ThemeUtils.obtainStyle(this, toolbarThemeId), textColor);
        }
        android.widget.ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            // SRC_IN keeps the icon's shape and replaces its pixels with the tint color.
            imageView.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(textColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Settings.System.canWrite exists from API 23; before that, writing system settings was
     * granted at install, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean bHasWriteAccess = true;
        if (Build.VERSION.SDK_INT >= 23)
        {
            bHasWriteAccess = Settings.System.canWrite(this);
        }
        return bHasWriteAccess;
    }

    /**
     * Remembers the request and asks the user to confirm. OK opens the system write-settings page
     * with request code 50, which onActivityResult picks up; Cancel, any other button or
     * dismissing the dialog forgets the request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The result arrives in onActivityResult().
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The "package:" URI names the app whose write-settings page the
                                // system screen opens.
                                intent.setData(Uri.parse("package:com.braralio.radio"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Second stage of setting a sound: external storage write permission is checked. If it is
     * missing, the user is asked, with an explanation first when the system says one is due, and
     * the permission request carries requestCode so onRequestPermissionsResult can resume. If it
     * is granted, the sound is set at once and the pending request is cleared.
     */
    private void requestWriteSettingsAndSet(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int status = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (status != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) { switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode holds the same value as requestCode here,
                                    // since both were set on entry.
                                    ActivityCompat.requestPermissions(Radio257967.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(Radio257967.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // Request codes and sound types differ: request 3 maps to sound type 4, the alarm,
            // because getSoundTypeLabel accepts only 1, 2 and 4. An unknown code sets nothing but
            // still clears the pending request.
            switch (requestCode)
            {
                case 1:
                    setTrackAsSound(trackIndex, 1);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, 2);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same click listener serves both buttons, so callers tell them apart by the which
     * argument; back or an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel)
    {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = dialogBuilder.setMessage(message);
        alertDialogBuilder = alertDialogBuilder.setPositiveButton(android.R.string.ok, onClick);
        alertDialogBuilder = alertDialogBuilder.setNegativeButton(android.R.string.cancel, onClick);
        alertDialogBuilder = alertDialogBuilder.setOnCancelListener(onCancel);
        android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    /**
     * The mode is applied to the shown playlist and to the service's playlist, which may be the
     * same object, and stored under "PLAYLIST_MODE" as the enum name so getShuffleMode can read it
     * back with valueOf. commit writes synchronously before the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
                                String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist sp = (audioService != null) ? audioService.getPlaylist() : null;
        if (sp != null)
        {
            sp.shuffleMode = mode;
        }
        SharedPreferences settingsPrefs = getSettingsPrefs();
        if (settingsPrefs != null)
        {
            SharedPreferences.Editor settingsEditor = settingsPrefs.edit();
            if (settingsEditor != null)
            {
                settingsEditor.putString("PLAYLIST_MODE", mode.name());
                settingsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * The service is told through setRepeatMode, while the local playlist's field is set directly;
     * the mode is stored under "REPEAT_MODE" by enum name. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences settingsPrefs = getSettingsPrefs();
        if (settingsPrefs != null)
        {
            SharedPreferences.Editor settingsEditor = settingsPrefs.edit();
            if (settingsEditor != null)
            {
                settingsEditor.putString("REPEAT_MODE", mode.name());
                settingsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    private void showToast(String toastMessage)
    {
        if (toastMessage != null && toastMessage.length() > 0)
        {
            if (toast == null)
            {
                // Created once with empty text; later calls only change the text and show it
                // again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Builds share text from a title plus whichever of album, artist and year are set, then adds
     * the URI when the item says it is shareable. Example: title "Song", album "A", no artist,
     * year "1999" gives "Song (A, 1999)". An item with no title falls back to its raw URI, and a
     * null item gives an empty string; the result is then wrapped in the listening_to resource.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                nowPlaying = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    nowPlaying += " (";
                    if (hasAlbum)
                    {
                        nowPlaying += album;
                        if (hasArtist)
                        {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        nowPlaying += artist;
                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                if (item.hasShareableUri())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                nowPlaying = item.uri;
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * player state name and current track index, in the activity's own preferences;
     * refreshPlaylistView reads listIndex back to restore the scroll. Nothing is written before
     * layoutManager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences mainPrefs = getPreferences(Context.MODE_PRIVATE);
            if (mainPrefs != null)
            {
                SharedPreferences.Editor mainPrefsEditor = mainPrefs.edit();
                if (mainPrefsEditor != null)
                {
                    mainPrefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        mainPrefsEditor.putString("playerState", playlist.playerState.name());
                        mainPrefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    mainPrefsEditor.commit();
                }
            }
        }
    }

    /**
     * A named preferences file for shuffle and repeat settings, separate from the activity-private
     * file used by savePlaybackState.
     */
    private SharedPreferences getSettingsPrefs()
    {
        return getSharedPreferences("com.braralio.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist, passing the maximum age in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter triggers expandPlaylist.
     */
    private void startPlaylistLoad(long olderThanMilis)
    {
        Intent expanderIntent = new Intent("com.braralio.radio.Radio257967.PlaylistManager.action.LOAD", null,
                this, Radio257967_PlaylistManager.class);
        expanderIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257967_playlist.json");
        expanderIntent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", olderThanMilis);
        startService(expanderIntent);
    }

    /**
     * Clearing trackInfoTask and trackInfoItem first marks the lookup as finished, so a save
     * during the posted work does not record a pending lookup. The rest is posted to mainHandler
     * so views and dialogs are touched on the main thread whatever thread calls this. The wait
     * dialog 3 is removed before the info dialog 2 is shown.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null)
        {
            mainHandler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    String description;
                    // ShoutcastInfo.empty() is compared by identity, so only that shared object
                    // means no stream info. A song title, when present, goes below the title
                    // after a blank line.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: title "Radio One" with song title "Tune" becomes "Radio One",
                        // two line separators, then "Tune"; an empty song title leaves the plain
                        // title.
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                                : item.title;
                        // A status other than 0 selects the online text; the listener counts and
                        // bitrate follow, each on its own line.
                        description = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        description = "";
                    }
                    trackInfoShoutcast = description;
                    // These are cleared so values from a previously shown item cannot appear in
                    // this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false. Example: with
     * lastBadHtml null, any non-null URI gives true.
     */
    private boolean isNewBadHtml(String uri)
    {
        return (uri != null && uri.equals(lastBadHtml) == false);
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the track the service is on. If
     * the service holds a different object that does not match the new list, nothing changes.
     * Otherwise the current index is taken from the service's list when it still points at the
     * service's current item, else found in the new list by item and then by URI. The player state
     * is copied across, and the new list replaces the service's.
     */
    private void syncWithService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                if (servicePlaylist != playlist)
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // Keep the track that the service is on as the current one.
                    int index = servicePlaylist.getCurrentIndex();
                    // An index of -1, or one whose item no longer matches what the service plays,
                    // cannot be trusted, so the current item is searched for again.
                    if (index == -1 || !servicePlaylist.getItem(index).matches(audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // A search that found nothing leaves -1, which isValidIndex rejects, so the
                    // new list keeps its own current index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Devices with no TelephonyManager are treated as having phone hardware; only an explicit
     * PHONE_TYPE_NONE answer gives false.
     */
    private boolean hasPhoneHardware()
    {
        TelephonyManager TelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean bHasPhone = true;
        if (TelephonyMgr != null)
        {
            if (TelephonyMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                bHasPhone = false;
            }
        }
        return bHasPhone;
    }

    /**
     * Accepts only sound types 1, 2 and 4; any other value, including the request code 3, throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type)
    {
        int labelId = R.string.ringtone;
        switch (type)
        {
            case 1:
                labelId = R.string.ringtone;
                break;
            case 2:
                labelId = R.string.notification_sound;
                break;
            case 4:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String label = getString(labelId);
        return label;
    }

    /**
     * Lower-cases "Radio" and appends a suffix, giving "radio_event".
     */
    private static String getEventName()
    {
        String eventType = "Radio";
        String eventName = eventType.toLowerCase();
        eventName += "_event";
        return eventName;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist and a valid track exist,
     * that the track is not a live stream, and that a ringtone (type 1) is only set on a device
     * with phone hardware. It then hands the item, its asset folder and the sound type to
     * SetRingtoneService, which reports back by broadcast.
     */
    private void setTrackAsSound(int trackIndex, int soundType)
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        boolean hasStorage = "mounted".equals(Environment.getExternalStorageState());
        if (hasStorage)
        {
            if (playlist != null)
            {
                // An out-of-range index yields null here and ends in the "could not get selected
                // item" toast.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    if (item.type.isStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!hasPhoneHardware() && soundType == 1)
                    {
                        // A ringtone is only set on devices with phone hardware.
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.braralio.radio.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(Radio257967.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Radio257967.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The lookup item is saved only while a lookup is pending, and the scroll offset is captured
     * from the live view only while the info dialog is showing; the text fields and flags are
     * saved in every case.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Binds the audio service with a START intent and the cache service, each with
     * BIND_AUTO_CREATE so the service is created if needed; the connection objects receive them
     * later. Each receiver is registered only if its field is null, and onStop sets the fields
     * back to null, so repeated starts do not register twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.braralio.radio.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the audio service; cacheConnection takes it from there.
        if (!cacheConnected)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.braralio.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.braralio.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.braralio.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.braralio.radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.braralio.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.braralio.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.braralio.radio.Radio257967.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.braralio.radio.Radio257967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.braralio.radio.Radio257967.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.braralio.radio.Radio257967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.braralio.radio.Radio257967.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // audioService is not cleared in onStop, so after a restart this refresh uses the
        // reference from the earlier connection until onServiceConnected replaces it; on a first
        // start it does nothing.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache walk, unbinds both services, unregisters the three receivers and drops cached
     * views, undoing onStart so the next onStart can redo it.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Radio257967_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            // Cleared together with serviceBound so the next onStart binds again.
            serviceBindRequested = false;
        }
        if (cacheConnected)
        {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are looked up again on the next use.
        titleView = null;
        progressBar = null;
        stopRefreshIndicator();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title = getString(R.string.Radio257967_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        String activityType = "Radio";
        return activityType;
    }

    /**
     * Before onCreateOptionsMenu has found the refresh item the spinner cannot be shown, so the
     * request is remembered in progressPending and replayed there.
     */
    private void startRefreshIndicator()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
        {
            // Started once the refresh action exists.
            progressPending = true;
        }
    }

    private void stopRefreshIndicator()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Sets up the controls and list, restores dialog and status state from a previous instance,
     * and obtains a playlist: when the manager is idle, an expandable list is loaded through the
     * manager service and a plain one is built straight from the resource arrays; when the manager
     * is busy, its later broadcast supplies the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257967_activity_title);
        // The stub swaps itself for the radio_controls layout. An inflated id of -1 (View.NO_ID)
        // lets the inflated view keep the id from its layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control button sends its clicks to this activity's onClick.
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean bShowingTrackInfo = false;
        if (defaultColor == -1)
        {
            defaultColor = StationNames.getDefaultId(this);
        }
        if (savedInstanceState != null)
        {
            bShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = bShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup counts as showing track info, which makes the playlist load below
            // use a maximum age of 0.
            if (trackInfoItem != null)
            {
                bShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on first creation, so recreation does not replay the launch-time auto-play.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        if (!Radio257967_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257967_track_types,
                    R.array.Radio257967_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is one day; while the info dialog is showing, 0 is passed instead.
                startPlaylistLoad(bShowingTrackInfo ? 0L : 86400000L);
            }
            else
            {
                // Load up just the preloaded track list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Asset folder for the tracks; onPrepareDialog joins it with an asset URI to open
                // the file for AssetInfoTask.
                expander.folder = "Radio257967/radio_playlist_974051_650123_257967";
                Playlist.PlaylistExpander playlistExpander = expander.addTracks(this,
                        R.array.Radio257967_track_files,
                        R.array.Radio257967_track_titles,
                        R.array.Radio257967_track_descriptions,
                        R.array.Radio257967_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.ownerClassName = this.getClass().getName();
                Playlist playlist = playlistExpander.build();

                this.playlist = playlist;
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is already loading or expanding. On recreation the restored flags are
            // kept; on first creation they are worked out here, and the spinner is shown if an
            // expansion is running.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257967_track_types,
                        R.array.Radio257967_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio257967_PlaylistManager.isExpanding(this))
            {
                startRefreshIndicator();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this,
                (android.widget.LinearLayout)
                        findViewById(R.id.contentAdLayout));

        // The rotation at creation time is recorded in displayRotation.
        WindowManager windowManager = (WindowManager)getSystemService(android.content.Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyColorScheme take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyColorScheme(-1);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The share item is shown as an icon when shareVisible is set and removed otherwise. The
     * refresh item is kept only when needRefreshAction is set, and a spinner requested earlier is
     * started now that the item exists; without it refreshMenuItem is null, so later spinner
     * requests are only recorded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                startRefreshIndicator();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean bReturnValue = super.onPrepareOptionsMenu(menu);
        return bReturnValue;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean bHandled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                bHandled = true;
                break;
            // The scroll position and player state are saved before the expansion replaces the
            // playlist.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                bHandled = true;
                break;
            // Each repeat choice needs a playlist; without one the item is passed on to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    bHandled = true;
                    break;
                }
                bHandled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    bHandled = true;
                    break;
                }
                bHandled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    bHandled = true;
                    break;
                }
                bHandled = false;
                break;
            // Share text comes from, in order: the service's now-playing text (unless it is the
            // "no track" text) plus the current item's shareable URI; else the playlist's current
            // item through buildNowPlayingText; else a listening_to line with the station name for
            // defaultColor.
            case R.id.share:
            {
                String shareText = "";
                if (audioService != null && audioService.isActive())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                String query = shareText.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, defaultColor)) : shareText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, query);
                startActivity(intent);
                bHandled = true;
                break;
            }
            // Returning false after applying the mode passes the item on to the superclass as
            // well.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                bHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                bHandled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    // Stop goes through startService with the service's own stop action, so the
                    // service handles it even if its binding changes.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                bHandled = true;
                break;
            default:
                bHandled = false;
                break;
        }
        if (!bHandled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Dialog 2 is the track-info dialog and dialog 3 the wait dialog. The activity creates each
     * once and reuses it until removeDialog, while onPrepareDialog runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag lets onSaveInstanceState stop saving the
                                // dialog as shown.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                String vWaiting = getString(R.string.getting_track_info);
                progressDialog.setMessage(vWaiting);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog(3) builds a new one and onPrepareDialog starts a fresh
                        // lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            // Each section, artist, album, year, stream info and description, has a heading, a
            // divider line and a text view that are shown or hidden together, depending on whether
            // the matching field has text.
            case 2:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text = trackInfoTitle;
                        // A missing or empty title shows the "no title" string rather than a blank
                        // heading.
                        if (text == null || text.length() == 0)
                        {
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }

                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position.
                            View scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView scrollViewLocal = (ScrollView)scrollView;
                                // Posted so it runs after the new text has been laid out;
                                // ScrollView clamps scrollTo to the content size, so running it
                                // earlier could cut the offset short.
                                scrollViewLocal.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollViewLocal.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the lookup when the wait dialog is shown. A stream is queried with
            // StreamInfoTask unless its URI equals lastBadHtml; an asset is read through an
            // AssetFileDescriptor by AssetInfoTask; any other item is fetched by URI with
            // RemoteInfoTask. Each task reports to a listener object built with this activity and
            // the item.
            case 3:
            {
                final AudioItem listenerItem = trackInfoItem;
                if (listenerItem != null)
                {
                    if (listenerItem.type.isStream())
                    {
                        if (isNewBadHtml(listenerItem.uri))
                        {
                            trackInfoItem = listenerItem;
                            StreamInfoTask.ResultListener listener = new Radio257967StreamInfoListener(this, listenerItem);
                            StreamInfoTask statTask = new StreamInfoTask(listener);
                            trackInfoTask = statTask;
                            statTask.execute(new String[] { listenerItem.uri });
                        }
                        else
                        {
                            // No lookup is run; ShoutcastInfo.empty() is the value
                            // showTrackInfoDialog treats as having no stream info.
                            showTrackInfoDialog(listenerItem, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = listenerItem;
                        TrackInfoCallback listener = new Radio257967TrackInfoCallback(this, listenerItem);

                        if (listenerItem.isAsset())
                        {
                            // Get the file's meta data.
                            AssetInfoTask mediaTask = new AssetInfoTask(listener);
                            trackInfoTask = mediaTask;
                            try
                            {
                                String uri = listenerItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "F" and URI "a.mp3" give "F/a.mp3"; a null or
                                // empty folder leaves the URI alone.
                                String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor; the catch then clears the lookup and posts the
                                // fallback.
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(path);
                                mediaTask.execute(new AssetFileDescriptor[] { fileDescriptor });
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null)
                                {
                                    mainHandler.post(new Radio257967TrackInfoFallback(this, listenerItem));
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask mediaTask = new RemoteInfoTask(listener);
                            trackInfoTask = mediaTask;
                            mediaTask.execute(new String[] { listenerItem.uri });
                        }
                    }
                }
                else
                {
                    // With no item to look up, the wait dialog is removed and the failure reported in a
                    // posted call so it runs after showDialog has finished.
                    if (mainHandler != null)
                    {
                        mainHandler.post(new Radio257967TrackInfoErrorToast(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Saving here means the scroll and player state are stored every time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * The lookup is cancelled and the blinker stopped before super.onDestroy, so their callbacks
     * do not run on a destroyed activity.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinker != null)
        {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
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

    /**
     * Only for an expandable playlist: after the manager has finished expanding, the list is
     * expanded again; after it has saved, the saved file is reloaded with a one-day limit
     * (86400000 ms). Other statuses leave the current list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio257967_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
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
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        boolean result = (themeChecker.isReachable(this, "material"));
        return result;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Code 50 returns from the system write-settings page. If write access is now granted and a
     * request is pending, requestWriteSettingsAndSet continues with the storage permission step;
     * without access the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    // Continue whatever was being attempted.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        int ringtoneType = pendingRequestCode;
                        int trackIndex = pendingTrackIndex;
                        requestWriteSettingsAndSet(ringtoneType, trackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, responseCode, data);
    }

    /**
     * Request codes 1, 2 and 3 set the sound types 1, 2 and 4 when the first result is a grant; a
     * denial or an empty result array does nothing more. The pending request is cleared for every
     * code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Play gives the shown playlist to the service and starts it at the current index. Pause and
     * stop send the service's actions. Previous and next go to the service when its playlist is
     * this one; otherwise they only move the local list's cursor and redraw it.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Radio257967.this, audioService.getClass());
                    int currentTrackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", currentTrackIndex);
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
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Radio257967.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Radio257967.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlaylistActive())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, Radio257967.this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistActive())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, Radio257967.this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The toggle reads the stored mode through getShuffleMode, so it flips whatever
                // was saved last.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Does nothing unless the service's playlist is this activity's. The title is fetched only
     * when titleView is null, which happens after onStop or playTrackAt, and while playing a
     * one-second progress tick is scheduled.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {

            if (isPlaylistActive()) {
                if (audioService.isActive()) {
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    setTimeText(pos != -1
                            ? TimeFormatter.format(pos)
                            : "0:00");
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text can still be saved and
     * compared later.
     */
    private void setTitleText(String titleString) {
        statusText = titleString;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleString);
        }
    }

    /**
     * False when the service is not connected or holds a different playlist.
     */
    private boolean isPlaylistActive()
    {
        boolean activePlaylist = (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
        return activePlaylist;
    }

    /**
     * Pause is shown only while playing this activity's playlist; in every other case play is
     * shown. Example: playing another screen's list shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isPlaylistActive = (isPlaying && isPlaylistActive());
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaylistActive)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaylistActive)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The item is looked up through the adapter, so with no adapter nothing plays. The service
     * receives the playlist and a play intent carrying the index; titleView is set to null so
     * refreshPlaybackUi fetches the new title. If the service is not bound yet it is bound with
     * the same play intent, and the UI refresh waits for the connection.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        // Get the track item that was selected.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, Radio257967.this, audioService.getClass());
            playIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Force the TextView to be refreshed.
            titleView = null;

            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The first call creates the adapter with this activity as all three listeners; later calls
     * only swap in the new playlist. The saved scroll row is then restored and any pending
     * auto-play is handled.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
        {
            adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio257967);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter itemAdapter = (PlaylistAdapter)adapter;
            if (itemAdapter != null)
            {
                itemAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences mainPrefs = getPreferences(MODE_PRIVATE);
        if (mainPrefs != null)
        {
            // Row 0 is used when nothing was saved; savePlaybackState writes this value.
            int listIndex = mainPrefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                // Restore the previous scroll position.
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            boolean isCurrentPlaylist = false;
            // Here auto-play starts only when the service is stopped, or is paused on another
            // playlist; otherwise the request is dropped. pendingAutoPlay is cleared either way.
            if (autoPlayTrackIndex >= 0)
            {
                isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (pendingAutoPlay)
            {
                isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrackAt(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged; the icon color goes to
     * applyColorScheme, where -1 again means the theme's colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconColor)
    {
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyColorScheme(iconColor);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0)
        {
            // Tell the audio system to start.
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each menu entry carries its action as the group id and the track index as the item id, which
     * onContextItemSelected reads back. Example: sharing track 4 adds group 4, id 4. The info
     * entry is added only when the item exists, the ringtone entry also needs phone hardware, and
     * nothing is added for an invalid index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneHardware()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index and the group id the action; an id of -1 goes to the
     * superclass. onCreateItemContextMenu adds groups 1, 2, 3, 4 and 6; groups 11 to 19 are acted
     * on here for any menu item that carries those ids.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean bReturnValue = true;

        int position = item.getItemId();
        if (position != -1)
        {
            switch (item.getGroupId())
            {
                // Each sound entry first needs write access to system settings: with it the flow
                // goes on to the storage step, without it the system settings page is requested.
                case 1:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestWriteSettingsAndSet(1, position);
                        }
                        else
                        {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestWriteSettingsAndSet(2, position);
                        }
                        else
                        {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestWriteSettingsAndSet(3, position);
                        }
                        else
                        {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null)
                            {
                                // The selected row is shared, not the playing track, so the text
                                // is built from that item.
                                String query = buildNowPlayingText(selectedItem);
                                if (query.length() == 0)
                                {
                                    query = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, query);
                            }
                            else
                            {
                                Toast.makeText(Radio257967.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Radio257967.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            selectedItem.type.isStream();
                            // Storing the item before showDialog(3) lets onPrepareDialog pick it
                            // up and start the lookup.
                            trackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads a cacheable, non-stream track and plays it afterwards. A PLAY intent
                // for AudioService carries the index, playlist id, manager prefix, title and a
                // pending load intent for the playlist file. It is wrapped in a PendingIntent with
                // a fresh request code, since PendingIntents whose intents differ only in extras
                // would otherwise be shared, and then handed to the bound cache service or sent as
                // a DOWNLOAD intent.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isStream())
                        {
                            int requestCode = IdGenerator.next();
                            Playlist asPlaylist = playlist;
                            String message = selectedItem.title;

                            Intent intent = new Intent("com.braralio.radio.audio.action.PLAY",
                                    null, Radio257967.this, AudioService.class);
                            intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", position);
                            intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
                            if (asPlaylist != null)
                            {
                                intent.putExtra("com.braralio.radio.extra.PLAYLIST_ID", asPlaylist.id);
                            }
                            intent.putExtra("com.braralio.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio257967_PlaylistManager.actionPrefix());
                            if (message != null && !message.isEmpty())
                            {
                                intent.putExtra("com.braralio.radio.extra.TITLE", message);
                            }
                            Intent loadIntent = Radio257967_PlaylistManager.createLoadIntent(this,
                                    "Radio257967_playlist.json");
                            intent.putExtra("com.braralio.radio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // Plays the track once it has been downloaded.
                            PendingIntent playAfterDownloadIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (playAfterDownloadIntent != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(selectedItem.uri, false, true, playAfterDownloadIntent);
                                }
                                else
                                {
                                    Intent downloadRequestIntent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadRequestIntent.putExtra("com.braralio.radio.extra.FROM_URI", selectedItem.uri);
                                    downloadRequestIntent.putExtra("com.braralio.radio.extra.AUTOPLAY", true);
                                    downloadRequestIntent.putExtra("com.braralio.radio.extra.AUTOPLAY_INTENT", playAfterDownloadIntent);
                                    startService(downloadRequestIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Queues a cacheable, non-stream track for download without playing it, through
                // the bound cache service or a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.queueDownload(selectedItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.braralio.radio.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.braralio.radio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the row is the service's current track on this
                // playlist, so a tap on another row cannot stop the track that is playing.
                case 16:
                    if (audioService != null &&
                            playlist != null &&
                            (playlist.matches(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(position)))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, Radio257967.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    if (audioService != null &&
                            playlist != null &&
                            (playlist.matches(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(position)))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, Radio257967.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // For the current track the service is reset and the stored progress set to 0; for
                // any other track only the stored progress is zeroed, which needs the cache
                // service. The list is redrawn only when something was reset.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean bReset = false;
                        if ((playlist.matches(audioService.getPlaylist())) &&
                                (playlist.isCurrentIndex(position)))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            bReset = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            bReset = true;
                        }
                        if (bReset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file through the bound cache service or, when unbound,
                // through a DELETE intent to the same service.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCache(selectedItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.braralio.radio.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.braralio.radio.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    bReturnValue = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            bReturnValue = super.onContextItemSelected(item);
        }

        return bReturnValue;
    }

    /**
     * Order of sources: the stored name, then the shown playlist, then the service, then
     * SEQUENTIAL. valueOf throws for a stored name that is not a ShuffleMode constant;
     * setShuffleMode stores mode.name(), so its own values read back.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settingsPrefs = getSettingsPrefs();
        String modeName = (settingsPrefs != null) ? settingsPrefs.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null)
        {
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getShuffleMode();
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Builds an empty playlist carrying folder, source, modes and owner, hands it to the manager
     * through setCurrentPlaylist before starting the service, and passes the track resource arrays
     * so the manager can fill it, then save it as JSON. The spinner runs until a PLAYLIST_EXPANDED
     * broadcast or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist()
    {
        Intent expanderIntent = new Intent("com.braralio.radio.Radio257967.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257967_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio257967/radio_playlist_974051_650123_257967";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Playlist intentPlaylist = expander.build();
        Radio257967_PlaylistManager.setCurrentPlaylist(intentPlaylist);
        expanderIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257967_track_files);
        expanderIntent.putExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257967_track_titles);
        expanderIntent.putExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257967_track_descriptions);
        expanderIntent.putExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257967_track_types);
        expanderIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257967_playlist.json");
        expanderIntent.putExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);
        startRefreshIndicator();
    }

    /**
     * The playlist is handed over through setCurrentPlaylist before the SAVE intent starts the
     * service, so the manager has it when it handles the action.
     */
    private void savePlaylist()
    {
        Intent playlistIntent = new Intent("com.braralio.radio.Radio257967.PlaylistManager.action.SAVE", null,
                this, Radio257967_PlaylistManager.class);
        playlistIntent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257967_playlist.json");
        Radio257967_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.braralio.radio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.braralio.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. Loaded and expanded playlists are taken from
     * getCurrentPlaylist with repeat set to OFF and the stored shuffle mode, synced with the
     * service and shown. A missing saved file starts an expansion, and an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.braralio.radio.Radio257967.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the swap, so it tells whether the service had no playlist or
                // was on the old list; only then is the new one pushed to it below.
                boolean wasMatch = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
                {
                    wasMatch = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist itemPlaylist = Radio257967_PlaylistManager.getCurrentPlaylist();
                if (itemPlaylist != null)
                {
                    playlist = itemPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    // The loaded list, with its new modes, is written back through the manager
                    // straight away.
                    savePlaylist();
                    if (wasMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    if ((audioService != null) && (isPlaylistActive()) &&
                            (audioService.getState() == AudioService.PlayerState.Paused))
                    {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.braralio.radio.Radio257967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be used, so the list is expanded from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.braralio.radio.Radio257967.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean wasMatch = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
                {
                    wasMatch = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist itemPlaylist = Radio257967_PlaylistManager.getCurrentPlaylist();
                if (itemPlaylist != null)
                {
                    playlist = itemPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    if (wasMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshIndicator();
            }
            else if (!"com.braralio.radio.Radio257967.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.braralio.radio.Radio257967.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING changes the UI, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored while the service's playlist is not this activity's, so playback
     * of another list does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaylistActive())
            {
                return;
            }
            if ("com.braralio.radio.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.braralio.radio.extra.STATE");
                intent.getIntExtra("com.braralio.radio.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlayerState name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState)
                {
                    // Preparing shows the pause button, stops any blinking and resets progress and
                    // time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it already shows the "no track"
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Pausing shows play and starts blinking the time; the next Playing, Preparing
                    // or Stopped broadcast stops the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so their play status follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.braralio.radio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (progressBar != null) {
                    // The position extra defaults to 0 when absent.
                    int pos = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.braralio.radio.extra.NOW_PLAYING_TEXT");
                // Empty text shows "no track". Non-empty text arriving while the player is stopped
                // and the title is not already "no track" is replaced with an empty string, so a
                // stopped player shows no track name.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) &&
                            (statusText != null && !statusText.equals(getString(R.string.no_track))))
                    {
                        // The player is stopped, so the text is cleared.
                        nowPlayingText = "";
                    }
                }
                setTitleText(nowPlayingText);
            }
            else if (!"com.braralio.radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.braralio.radio.broadcast.ERROR".equals(action))
            {
                // A message is shown in the title area only when the broadcast carries one.
                String errorMessage = intent.getStringExtra("com.braralio.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

}
