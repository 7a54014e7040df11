/*
 * Shows a list of audio streams and tracks and controls their playback through a bound
 * AudioService, with an AudioCacheService bound beside it for downloads and cache records. The
 * playlist is either built directly from resource arrays or requested from
 * Radio257968_PlaylistManager as LOAD, EXPAND and SAVE service intents. The manager's results come
 * back as local broadcasts to PlaylistManagerReceiver, and player events reach
 * AudioServiceReceiver; both update the title, the time text, the play/pause buttons and the list
 * rows. Services are bound and receivers registered in onStart and released in onStop, so the
 * service fields and receivers are only live between those calls. A per-row context menu leads to
 * a track-info dialog filled by background tasks, to ringtone, notification and alarm setting
 * after two permission steps, and to sharing. Shuffle and repeat choices are written to shared
 * preferences.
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
 * Acts as the click listener for the transport buttons and also as the playlist adapter's
 * row-click and context-menu listener. The adapter reaches these callbacks because
 * refreshPlaylistView passes this activity in for each role.
 */
public class Radio257968 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener
        , PlaylistAdapter.ContextMenuListener {
    private static boolean enabled;
    /**
     * One ParentChecker is shared by every instance of the activity. isParentReachable asks it
     * with this activity and the "material" tag.
     */
    private static final AndromoActivity.ParentChecker sharedHelper;

    static{enabled =true; sharedHelper= new AndromoActivity.ParentChecker(); }

    /**
     * Holds the last swatch colour received in onToolbarSwatchReady other than -1. That colour is
     * used as the background of the music controls.
     */
    private int toolbarSwatch;


    /**
     * The body is empty and does not call the superclass, so leaving through a user hint runs no
     * code here.
     */
    protected void onUserLeaveHint(){};


    /**
     * -1 means not yet resolved. onCreate fills it from StationNames.getDefaultId, and the share
     * paths pass it to StationNames.getName when there is no track text to share.
     */
    int defaultColor = -1;
    /**
     * The ringtone type (1 ringtone, 2 notification, 3 alarm) waiting on a permission step, or -1
     * when none is waiting. The request code passed to the system is the same number.
     */
    private int pendingPermissionType = -1;
    /**
     * The playlist row that the waiting permission request applies to, or -1. It is reset together
     * with pendingPermissionType after each result, refusal or cancel.
     */
    private int pendingPermissionIndex = -1;

    /**
     * The last text given to setTrackTitle. It is kept even when no title view exists, so it can
     * be saved in onSaveInstanceState and compared against the no_track string by the receivers.
     */
    private String statusText;


    /**
     * Set true only in cacheConnection.onServiceConnected. It stops onStart from binding the cache
     * service a second time and tells onStop whether an unbind is needed.
     */
    private boolean cacheBound;
    /**
     * Direct handle to the bound cache service; null until connected and again after onStop. The
     * context-menu cache actions call it when present and otherwise fall back to starting the
     * service with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * A background cache reconciliation pass. onStop cancels it and clears the field so a finished
     * pass cannot redraw a stopped screen.
     */
    private CacheSyncTask syncTask;

    /**
     * The three receivers are created and registered in onStart only when their field is null, and
     * are unregistered and nulled in onStop. This pairing prevents a double registration across
     * repeated starts.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Local broadcasts stay inside this app process. All three receivers are registered and
     * unregistered through this one manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The root of the inflated track-info layout. onCreateDialog sets it, onPrepareDialog fills
     * it, and onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text. It is saved across recreation and reapplied in
     * onPrepareDialog after the dialog has been laid out.
     */
    int trackInfoScrollY;
    /**
     * These strings are the content shown in the track-info dialog. showTrackInfo sets them and
     * they survive recreation through the saved-instance bundle, so the dialog can be rebuilt
     * without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose details are being fetched for the track-info dialog. If a saved bundle still
     * holds one, onCreate forces a fresh playlist load by using a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running info task, whether stream, asset or remote. It is cancelled when the progress
     * dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * A stream URI that isNewHtml refuses. For that URI the stream lookup is skipped and empty
     * info is shown instead. It is volatile so reads from other threads see the latest value.
     */
    volatile String lastBadHtml;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These three flags decide whether the ringtone, notification-sound and alarm-sound rows are
     * added to the context menu. With false the row is never offered, and onContextItemSelected
     * also ignores those groups.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * Controls the Share entry in the per-row context menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Controls the Share action in the toolbar menu. With false the item is removed from the
     * inflated menu.
     */
    private boolean shareVisible = true;


    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257968_activity_title);
    }



    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }


    /**
     * Builds the controls, restores saved state, and then either builds the playlist at once or
     * asks the playlist manager for it. The manager's answer arrives later as a broadcast.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257968_activity_title);

        // The playback controls live in a ViewStub, so they are only created here. If inflation
        // yields nothing, the stub is hidden so no blank space is left.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking an
            // id from the stub.
            musicControls.setInflatedId(android.view.View.NO_ID);
            if (musicControls.inflate() == null)
                musicControls.setVisibility(View.GONE);
        }

        // Each button is looked up once and cached. A button missing from the layout is skipped
        // rather than failing.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
            if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        // The linear manager is kept in a field so savePlaylistState and refreshPlaylistView can
        // read and set the scroll position.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = StationNames.getDefaultId(this);
        }

        boolean showingLocalTrackInfo = false;

        // Restores the state written in onSaveInstanceState. The keys, including "LastBad7Html",
        // must match those written there exactly.
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pendingItem means a track-info fetch was under way when the activity was
            // destroyed. The flag set from it forces a fresh playlist load below.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if(pendingItem != null)
                showingLocalTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Puts the title text back on screen at once, before any player broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);


            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // The track to play automatically is taken from the launch intent only on a fresh start.
        // After recreation the value is not reread, so the track does not play twice; -1 means no
        // autoplay.
        if(intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already busy loading, the playlist is either loaded from the
        // manager's file or built directly here.
        if (!Radio257968_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257968_track_types,
                    R.array.Radio257968_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 forces a fresh load when a track-info dialog is open or was being
                // fetched. Otherwise a saved file up to 1000*60*60*24 = 86,400,000 ms old is
                // accepted.
                long maxAgeMillisecs = (showingTrackInfo || showingLocalTrackInfo)? 0L: 1000L * 60 * 60 * 24; // 1 day
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown at once, without any manager round trip.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.folder = "Radio257968/radio_playlist_974051_650123_257968";
                Playlist.PlaylistExpander loadedExpander = expander.addTracks(this,
                        R.array.Radio257968_track_files,
                        R.array.Radio257968_track_titles,
                        R.array.Radio257968_track_descriptions,
                        R.array.Radio257968_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The shuffle mode comes from the saved preference or its fallbacks, while repeat
                // starts as OFF.
                loadedExpander.shuffleMode = getPlaybackOrder();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                refreshPlaylistView();
            }
        } else  {
            // While the manager is still loading, the playlist stays null until its
            // PLAYLIST_LOADED broadcast arrives. On a fresh start the expandable flag has to be
            // computed here because there is no bundle to restore it from.
            if (savedInstanceState == null){
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257968_track_types,
                        R.array.Radio257968_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the manager is already expanding, progress is shown. When the menu does not exist
            // yet, the request is remembered in startProgress.
            if (Radio257968_PlaylistManager.isExpanding(this))
                updateRefreshItem();
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowMngr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMngr.getDefaultDisplay();

        // The current rotation is recorded only when a default display is available.
        if (display != null) {
            displayRotation = display.getRotation();

        }

            // -1 asks applyToolbarColors to take its colour from the toolbar theme instead of a
            // palette swatch.
            applyToolbarColors(-1);

    }
    /**
     * Chooses toolbarColor and then tints the play, pause and stop icons and colours the title and
     * time text with it. With -1 it uses the theme's title text colour, or keeps the field default
     * 0xDFFFFFFF when the attribute is unset; any other value is used as given. toolbarTextColor
     * is then derived from the theme's tint for that colour. Each view is looked up by id and
     * skipped when absent, so the method can run before or after the controls exist.
     */
    private void applyToolbarColors(int toolbarSwatch) {

        if (toolbarSwatch == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int bg = ThemeUtils.getTitleTextColor(ThemeUtils.obtainStyle(this, toolbarThemeId));
                toolbarColor = bg;
            }
        } else {
            toolbarColor = toolbarSwatch;
        }
        toolbarTextColor = toolbarColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarTextColor =
                    ThemeUtils.getTintColor(ThemeUtils.obtainStyle(this, toolbarThemeId), toolbarColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if(playIcon != null){
            playIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if(pauseIcon != null){
            pauseIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if(trackTitle != null){
            trackTitle.setTextColor(toolbarColor);

        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if(timeCurrent != null){
            timeCurrent.setTextColor(toolbarColor);

        }
        ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if(stopIcon != null){
            stopIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        }

    }

    /**
     * Inflates the toolbar menu and then drops or adjusts items according to the current flags.
     * Because the menu can be created after a refresh has started, the startProgress flag lets
     * progress begin here.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is visible, the Share item is forced into the toolbar with its share icon.
        if(shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists and is remembered so
        // updateRefreshItem and hideRefreshProgress can expand or collapse its action view.
        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            // A refresh requested before the menu existed set startProgress. The progress is
            // applied now that the item is available.
            if(startProgress)
                updateRefreshItem();
        } else {
            // Clearing refreshItem makes later updateRefreshItem calls only set startProgress
            // instead of touching a removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same container used in onCreate.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Handles repeat, shuffle, share, refresh and stop. Anything not marked handled is passed on
     * to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch ( item.getItemId() ) {

            // The repeat entries act only when a playlist exists. Otherwise they fall through to
            // the superclass as unhandled.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            // The shuffle cases leave handled false, so after the mode is set the item is also
            // passed to the superclass.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Builds the share text in priority order: the service's now-playing text plus a
            // shareable URI, then the activity playlist's current item, then the station name. For
            // example, now-playing "Song X" with shareable URI u gives the listening_to text for
            // "Song X" followed by " u".
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText() ;
                    // The no_track placeholder is not worth sharing, so it is treated like an
                    // empty title.
                    if(title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasShareableUri()) {
                        if(shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int position = playlist.getCurrentIndex();
                    if (position != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = getListeningText(currentItem);
                    }
                }
                // If neither the service nor the playlist gave text, the default station name is
                // shared instead.
                if(shareText.length() == 0)
                    shareText = getString(R.string.listening_to, StationNames.getName(this, defaultColor));

                // Sends a plain-text ACTION_SEND for the system to route.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list scroll position and player state are saved first, then the manager is asked
            // to rebuild the playlist. The PLAYLIST_EXPANDED broadcast installs the result.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Stop is sent to the service as an intent rather than a direct call, so it goes
            // through the same path as the notification and buttons.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        // Handled items return immediately; only unhandled ones go to the superclass.
        if ( handled == false )
            handled = super.onOptionsItemSelected(item);
        else
            return handled;

        return handled;
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, since the
     * two may be different objects. The enum name is stored under PLAYLIST_MODE so
     * getPlaybackOrder can read it back with valueOf. A toast is shown only for a non-empty
     * message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist aPlaylist = null;
        if (audioService != null)
            aPlaylist = audioService.getPlaylist();
        if (aPlaylist != null)
            aPlaylist.shuffleMode = mode;

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Applies a repeat mode to the service and the activity playlist and stores the enum name
     * under REPEAT_MODE. Menu callers pass a null message, so no toast is shown for them.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Formats an item as "Title (Artist, Album, Year)", leaving out empty parts, adds a shareable
     * URI, and wraps the result in the listening_to string. For example, title "Song", artist "A",
     * empty album and year "1999" give "Song (A, 1999)". With no title the URI alone is used, and
     * a null item passes an empty string into listening_to.
     */
    private String getListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            // Form: "Title (Artist, Album, Year)"
            if (title != null && title.length() > 0) {
                boolean hasArtist, hasAlbum, hasYear;

                if (artist != null && artist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;

                if (album != null && album.length() > 0)
                    hasAlbum = true;
                else
                    hasAlbum = false;

                if (year != null && year.length() > 0)
                    hasYear = true;
                else
                    hasYear = false;

                // The bracket is opened only when at least one detail exists; a title alone is
                // used bare.
                if (hasArtist || hasAlbum || hasYear) {
                    listeningText = title + " (";
                    if (hasArtist) {
                        listeningText += artist;
                        if (hasAlbum)
                            listeningText += ", " + album;
                        if (hasYear)
                            listeningText += ", " + year;
                    } else if (hasAlbum) {
                        listeningText += album;
                        if (hasYear)
                            listeningText += ", " + year;
                    } else if (hasYear) {
                        listeningText += year;
                    }
                    listeningText += ")";
                } else {
                    listeningText = title;
                }

                // A shareable URI is appended after a space. A non-shareable one is left out even
                // when it is the only extra data.
                if (item.hasShareableUri()) {
                    if (listeningText.length() > 0)
                        listeningText += " ";
                    listeningText += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                listeningText = item.uri;
            }
        }

        listeningText = getString(R.string.listening_to, listeningText);

        return listeningText;
    }

    /**
     * Delegates to the shared ParentChecker with this activity and the "material" tag.
     */
    protected boolean isParentReachable() {
        return this.sharedHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled(){
        return true;
    }
    protected boolean getHandleCustomWindowColor(){
        return false;
    }
    protected boolean isDetailActivity() {
        return false;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Completes a storage-permission request started by setRingtoneWithPermission. The request
     * code is the ringtone type, and on grant it calls setAsRingtone with the matching type value.
     * Code 3 (alarm) maps to setAsRingtone type 4, the value getRingtoneTypeName expects for
     * alarms. The pending fields are cleared after every result, including unrelated codes passed
     * to the superclass.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingPermissionIndex, 1);

                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingPermissionIndex, 2);

                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingPermissionIndex, 4);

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
     * Binds the audio and cache services and registers the three local receivers, then updates the
     * controls from whatever service state is already known.
     */
    protected void onStart() {
        super.onStart();

        playerType = com.braralio.radio.PodcastPreferences.getPlayerType(this);
        // serviceBinding covers the gap between bindService and onServiceConnected, so a second
        // onStart in that gap does not bind twice. The START action and player type 3 travel with
        // the bind intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.braralio.radio.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound beside the audio service; cacheConnection takes it from there.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Listens for the service's state, now-playing text, position, track and error broadcasts.
        // AudioServiceReceiver filters them further to this activity's playlist.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.braralio.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.braralio.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.braralio.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.braralio.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Listens for the ringtone service's success and error results.
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.braralio.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.braralio.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Listens for the playlist manager's load, not-loaded, save, expand and error results.
        // These are how loaded or expanded playlists reach this screen.
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.braralio.radio.Radio257968.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.braralio.radio.Radio257968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.braralio.radio.Radio257968.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.braralio.radio.Radio257968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.braralio.radio.Radio257968.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // On a first start the service is usually not connected yet, so this returns early and
        // onServiceConnected repeats it.
        refreshPlaybackUi();
    }

    /**
     * Syncs title, time and play/pause buttons with the service. It runs only when the service is
     * playing this activity's playlist, so a different playlist in the service leaves the controls
     * untouched.
     */
    private void refreshPlaybackUi() {
        if(audioService == null || !isPlayingCurrentPlaylist())
            return;

        if(audioService.hasTrack()) {
            // The title is rewritten only when the cached view reference was cleared, as onStop
            // and playTrack do. This avoids overwriting a title set by a broadcast.
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());

            int currentPos = audioService.getPosition();
            // A position of -1 means the service has no position, and "0:00" is shown in that
            // case.
            setTimeText((currentPos != -1) ? TimeFormatter.format(currentPos) : "0:00");

            // While playing, progressRunnable is started on a one-second tick and keeps re-posting
            // itself until playback stops.
            if(audioService.isPlaying() && timeCurrentView != null)
                timeCurrentView.postDelayed(progressRunnable, 1000);
        } else {
            setTimeText("0:00");
        }

        setPlayingState(audioService.isPlaying());
    }

    /**
     * Releases everything acquired in onStart, in reverse: saves an expandable playlist, stops the
     * sync task, unbinds both services and unregisters the receivers.
     */
    protected void onStop() {
        super.onStop();

        // An expandable playlist is handed to the manager for saving unless a save is already
        // running, so two saves do not overlap.
        if (playlistExpandable && !Radio257968_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Both binding flags are reset so the next onStart binds again. audioService itself is
        // kept until onDestroy.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title view and seek bar are dropped so they are looked up again on return.
        // Dropping the title view also makes refreshPlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Collapses any refresh progress, since the manager's broadcast can no longer reach the
        // unregistered receiver.
        hideRefreshProgress();
    }

    /**
     * Saves the list scroll position and player state each time the screen leaves the foreground.
     * The retained flag is cleared because pausing alone is not a configuration change.
     */
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainedInstance = false;
    }

    /**
     * Brings an expandable playlist up to date when returning to the activity. EXPANDED status
     * triggers a new expansion, and SAVED status triggers a load that accepts a file up to one day
     * old.
     */
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio257968_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60 * 60 * 24); // 1 day
            }
        }
    }

    /**
     * Marks that the activity is being recreated for a configuration change before the superclass
     * supplies the retained object.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;

        Object instance = super.onRetainCustomNonConfigurationInstance();

        return instance;
    }

    protected void onResume() {
        super.onResume();

    }

    /**
     * Saves the track-info dialog state, the pending fetch item and the menu flags. The keys must
     * match those read in onCreate.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when a fetch is running. Its presence after restore tells
        // onCreate to force a fresh playlist load.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows. Otherwise the
        // bundle keeps no scroll key and onCreate falls back to 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(
                    R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);

    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Supplies the layout used for this screen.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Cancels the track-info task, stops the pause blink and drops the service reference before
     * the superclass tears down the activity.
     */
    protected void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        if (blinkRunnable != null) {
            blinkRunnable.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    /**
     * Routes taps on the transport buttons and the shuffle and repeat indicators. Play, pause and
     * stop go to the service as intents, and prev and next fall back to moving the local selection
     * when the service is playing something else.
     */
    public void onClick(View v) {
        if(v == null)
            return;

        int id = v.getId();

        // Play hands this activity's playlist to the service and starts it at the playlist's
        // current index, or at 0 when there is no playlist.
        if ( id == R.id.play ) {
            if ( audioService != null ) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent startIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                int trackIndex = 0;
                if(playlist != null)
                    trackIndex = playlist.getCurrentIndex();
                startIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);
                startService(startIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if ( id == R.id.pause ) {
            if ( audioService != null ) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());

                startService(pauseIntent);
            }
        } else if ( id == R.id.stop ) {
            if ( audioService != null ) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());

                startService(stopIntent);
            }
        } else if ( id == R.id.prev ) {
                // When the service is playing this playlist, it moves the track itself. Otherwise
                // only the local selection changes and the list is redrawn to show the new
                // highlight.
                if(isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
            } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if ( id == R.id.next ) {
                if(isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
        } else if ( id == R.id.indicator_shuffle ) {
            // Shuffle toggles against the effective mode from getPlaybackOrder, which may come
            // from preferences rather than the playlist. Each branch shows a toast naming the new
            // state.
            Playlist.ShuffleMode mode = getPlaybackOrder();

            if(mode == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
        } else if ( id == R.id.indicator_repeat ) {
            Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

            switch(mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();

    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(6,
                        position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone row is offered only on devices that hasTelephony accepts.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1,
                    position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2,
                    position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3,
                    position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4,
                    position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Acts on a row's context-menu choice, reading the row position from the item id and the
     * action from the group id. Group ids with no case go to the superclass, and any handled group
     * returns true even if its guard skipped the work.
     */
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int position = item.getItemId();

        if (position == -1)
            return super.onContextItemSelected(item);

        String shareText = "";
        int groupId = item.getGroupId();
        Intent shareIntent;
        switch(groupId) {
            // Track info stores the item and shows the progress dialog. onPrepareDialog for that
            // dialog then starts the fetch that fills it.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            // Setting a ringtone needs two permissions in turn: write-settings first (through the
            // system screen when missing), then external storage in setRingtoneWithPermission.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;
            case 4:
                // Shares the chosen row, not the playing track. A null item or playlist shows an
                // error toast instead.
                if (shareMenuEnabled) {

                    if(playlist != null) {
                        AudioItem aItem = playlist.getItem(position);
                        if (aItem != null) {

                            shareText = getListeningText(aItem);

                            if(shareText.length() == 0)
                                shareText = getString(R.string.listening_to,
                                    StationNames.getName(this, defaultColor));

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

                            startActivity(shareIntent);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Downloads a cacheable, non-live track and plays it when the download finishes. The
            // play request is wrapped as a PendingIntent that the cache service can fire later.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator. Two
                            // requests for different rows therefore stay separate instead of one
                            // replacing the other.
                            int requestCode = IdGenerator.next();

                            Playlist aPlaylist = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.braralio.radio.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.braralio.radio.extra.TRACK_INDEX", position);
                            intent.putExtra("com.braralio.radio.extra.PLAYER_TYPE", 3);

                            if (aPlaylist != null)
                                intent.putExtra("com.braralio.radio.extra.PLAYLIST_ID", aPlaylist.id);

                            intent.putExtra("com.braralio.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio257968_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                                intent.putExtra("com.braralio.radio.extra.TITLE", title);

                            // A second PendingIntent, able to reload the saved playlist file,
                            // travels with the play request. The player can then rebuild the
                            // playlist named by PLAYLIST_ID when it fires.
                            Intent loadIntent =
                                    Radio257968_PlaylistManager.createLoadIntent(this, "Radio257968_playlist.json");

                            intent.putExtra("com.braralio.radio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent =
                                    PendingIntent.getService(this, requestCode, intent, 0);

                            if (pendingIntent != null) {
                                // A bound cache service is called directly, with autoplay set and
                                // the play PendingIntent attached. Otherwise the same request is
                                // sent as a DOWNLOAD intent that starts the service.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri,
                                            false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.braralio.radio.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.braralio.radio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.braralio.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Queues a download of a cacheable, non-live track with autoplay off. The direct call
            // is used when bound and a DOWNLOAD intent otherwise.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.braralio.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.braralio.radio.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound service; without it nothing happens.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Groups 14 and 15 both simply play the row.
            case 14:
            case 15:

                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();

                break;
            // Pause acts only when this row is the service's current track on this same playlist.
            // Autoplay is turned off before the pause.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())){
                        if (playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;

                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());

                            startService(pauseIntent);
                        }
                    }
                }
                break;
            // Stop follows the same guard as pause: only the service's current track on this
            // playlist is stopped.
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())){
                        if (playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;

                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());

                            startService(stopIntent);
                        }
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {

                        boolean stop = false;

                        // If this position is the service's current track on this playlist,
                        // playback is rewound before its stored progress is reset to 0. For any
                        // other track only the progress is reset, and only while the cache service
                        // is bound. The list is redrawn only when something was reset.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;

                                audioService.setAutoPlay(false);

                                audioService.reset();


                                if (cacheService != null)
                                    cacheService.setProgress(playlist.getUri(position), 0);
                                stop = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            stop = true;
                        }

                        if (stop) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                }
                break;
            // Removes the cached copy of the row's track, directly when bound and through a DELETE
            // intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.braralio.radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.braralio.radio.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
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
     * Checks the external-storage permission before setting a ringtone. When it is missing, it
     * asks for it, showing a rationale dialog first if the system says one is due; the request
     * code is the ringtone type, so onRequestPermissionsResult can finish the job. When the
     * permission is already granted, it acts at once and clears the pending fields. Type 3 maps to
     * setAsRingtone type 4.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK button issues the request using the stored
            // pendingPermissionType, which equals the type given here. Cancel, back or dismiss
            // clear the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio257968.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch(type) {
                case 1:
                    setAsRingtone(index, 1);
                    break;
                case 2:
                    setAsRingtone(index, 2);
                    break;
                case 3:
                    setAsRingtone(index, 4);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Returns true when the system reports no TelephonyManager or when the phone type is not NONE.
     * Only a device reporting PHONE_TYPE_NONE counts as having no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks SetRingtoneService to install the row's audio as the given sound type (1 ringtone, 2
     * notification, 4 alarm). It needs mounted external storage, refuses live streams, and allows
     * type 1 only with telephony. The service reports back through SetRingtoneReceiver's actions.
     */
    private void setAsRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != 1) {
                        // The service receives the item, the playlist folder used to find it, and
                        // the type number.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.braralio.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.braralio.radio.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }

                 } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Returns the display name for ringtone type 1, 2 or 4 and throws for any other value. Only
     * setAsRingtone calls it, and it passes only those three values.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;

        switch(type) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Before Android 6.0 (M) the write-settings permission is granted at install, so this returns
     * true. From M on, the user has to allow it in system settings.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        return Settings.System.canWrite(this);
    }

    /**
     * Remembers the row and type, then asks the user to open the system write-settings screen for
     * this package. The result comes back to onActivityResult under request code 50; refusing or
     * cancelling clears the pending fields.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.braralio.radio"));
                        startActivityForResult(intent, 50);
                        // handle yes

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // handle no
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Request 50 returns from the system write-settings screen. If the permission is now allowed
     * and a request is still pending, the flow continues to the storage-permission step; otherwise
     * the pending fields are cleared.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                        setRingtoneWithPermission(pendingPermissionType, pendingPermissionIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One Toast is reused, so a new message replaces the one showing instead of queueing behind
     * it. Null or empty text shows nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. With no item yet, it
     * sets startProgress so onCreateOptionsMenu can start the progress once the item exists.
     */
    private void updateRefreshItem () {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        }  else {
            startProgress = true;

        }
    }

    /**
     * Collapses the progress view if the item exists and always clears the request flag, so a
     * later menu rebuild does not restart the progress.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        }
        startProgress = false;
    }

    /**
     * Reconciles each playlist row's cache record with the files on disk and, when the service is
     * playing this playlist, with the player state. It returns true if any record changed, so
     * onPostExecute redraws the list only then. doInBackground dereferences activity without a
     * check, so that field has to be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257968 activity;

        protected final Object doInBackground(Object[] params) {
            boolean result = false;

            if(activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean cacheQueued = CacheSettings.isAutoDownloadEnabled();

                if(activity.audioService != null) {
                    // When the service is on a different playlist, AudioItem.empty() is used as
                    // the current item, and no row's state is updated from the player.
                    boolean onServicePlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem =
                            (onServicePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // Cancellation is checked on every row so a cancel from onStop ends the loop
                    // early.
                    for (int i=0; i<count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String fromUri = item.uri;
                        boolean isCurrent = item.matches(currentItem);

                        // Synchronize cache state
                        if(activity.cacheService.containsItem(fromUri)) {

                            CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                            if (cacheItem.downloaded) {
                                if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(fromUri, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(fromUri, true);
                                } else {
                                    activity.cacheService.setStatus(fromUri,
                                            CacheItem.CacheState.NONE);
                                }

                                result = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, QUEUED rows are queued again, but only those
                            // that are cacheable and not live.
                            if (cacheQueued && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                    activity.cacheService.queueDownload(item.uri);
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                if (!onServicePlaylist || !isCurrent) {
                                    activity.cacheService.setStatus(fromUri,
                                            CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // The current row's record mirrors the player: STREAMING or PLAYING while
                        // playing, and PAUSED when paused. Other states leave it as it is.
                        if (onServicePlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(
                                            fromUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(
                                            fromUri, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(
                                        fromUri, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String fromUri = item.uri;

                        // Synchronize cache state
                        if (activity.cacheService.containsItem(fromUri)) {

                            CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                            if (cacheItem.downloaded) {
                                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
                                    continue;

                                activity.cacheService.setDownloaded(fromUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(fromUri, true);
                                } else {
                                    activity.cacheService.setStatus(fromUri,
                                            CacheItem.CacheState.NONE);
                                }
                            }
                            result = true;
                        }

                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(result);
        }

        protected final void onCancelled() {
        }

        /**
         * A cancelled task or a false result leaves the list untouched.
         */
        protected final void onPostExecute(Object result) {
            Boolean bResult = (Boolean)result;

            if (!isCancelled() && bResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();


            }
        }
    }

    // Carries the current track and player state of the service's playlist over to a newly loaded one.
    private void applyServicePlaylistState(Playlist loadedPlaylist) {
        // If the service holds a different playlist object that does not match the loaded one, the
        // method returns and the service keeps its playlist. For a matching copy, the current
        // index is taken from the service playlist when its item at that index equals the
        // service's current item. Otherwise the service's current item is searched in the loaded
        // playlist, by item first and then by URI. For example, when the item at service index 3
        // no longer matches, but the current item's URI sits at loaded index 5, the loaded
        // playlist is set to index 5. Then the player state is copied and the service is given the
        // loaded playlist.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.matches(loadedPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !servicePlaylist.getItem(index).matches(
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loadedPlaylist.indexOf(current);
                            if (index == -1)
                                index = loadedPlaylist.indexOfUri(current.uri);
                        } else {
                            index = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(index))
                        loadedPlaylist.setCurrentIndex(index);
                }
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions. Both actions are
     * matched and leave the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
            super();
        }

        public void onReceive(Context receivingContext, Intent intent) {
            String action = intent.getAction();

            if ("com.braralio.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.braralio.radio.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist is read from the
     * manager's static current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        public void onReceive(Context receivingContext, Intent intent) {
            String action = intent.getAction();

            if ("com.braralio.radio.Radio257968.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service against the old
                // playlist. It is also true when the service has no playlist yet.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                // A loaded playlist always gets repeat OFF and the shuffle mode from preferences,
                // whatever its file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist aPlaylist = Radio257968_PlaylistManager.getCurrentPlaylist();
                if (aPlaylist != null) {
                    playlist = aPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyServicePlaylistState(playlist);

                    refreshPlaylistView();

                    // The loaded playlist is handed back to the manager to be saved.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();


                    // When the service is paused on this playlist, the time text starts blinking
                    // as it does after a Paused broadcast.
                    if(audioService != null && isPlayingCurrentPlaylist())
                        if(audioService.getState() == AudioService.PlayerState.Paused) {
                            if(blinkRunnable != null)
                                blinkRunnable.start();
                        }
                }
            } else if ("com.braralio.radio.Radio257968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the manager is asked to build the playlist from the
                // resource arrays instead.
                expandPlaylist();
            } else if ("com.braralio.radio.Radio257968.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as the loaded case, except that nothing is saved here. The
                // refresh progress is then collapsed whether or not a playlist arrived.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist aPlaylist = Radio257968_PlaylistManager.getCurrentPlaylist();
                if (aPlaylist != null) {
                    playlist = aPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyServicePlaylistState(playlist);

                    refreshPlaylistView();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            } else if ("com.braralio.radio.Radio257968.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.braralio.radio.Radio257968.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name, because valueOf throws
                // otherwise. Only an expansion error collapses the refresh progress; the other
                // errors change nothing on screen.
                String statusStr = intent.getStringExtra("com.braralio.radio.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies player broadcasts to the controls, but returns at once unless the service is playing
     * this activity's playlist. Updates for other playlists therefore never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        public void onReceive(Context receivingContext, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.braralio.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.braralio.radio.extra.STATE");
                intent.getIntExtra("com.braralio.radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlayerState name. valueOf throws on null or an
                // unknown name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the pause button, stops any blink with the time visible, and
                    // resets the progress to zero before audio starts.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayingState(true);

                        if (blinkRunnable != null && timeCurrentView != null) {
                            blinkRunnable.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");

                        break;
                    case Stopped:
                        // The seek bar is looked up again here because onStop cleared the cached
                        // reference.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");


                        setPlayingState(false);
                        if (blinkRunnable != null && timeCurrentView != null) {
                            blinkRunnable.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A real title is cleared on stop. The no_track placeholder stays, so a
                        // stopped screen still says there is no track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    case Playing: {
                        // Playing re-runs refreshPlaybackUi, which restarts the one-second
                        // progress tick.
                        refreshPlaybackUi();

                        setPlayingState(true);

                        if (blinkRunnable != null && timeCurrentView != null) {
                            blinkRunnable.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }


                        break;
                    }

                    // Paused shows the play button and makes the time text blink until another
                    // state stops it.
                    case Paused:

                        setPlayingState(false);

                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }

                        break;

                }

                // Redraws every row so their play-state markers follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.braralio.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The broadcast position becomes both the seek bar progress and the formatted
                // time. Without a seek bar only the time text changes.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int currentPos =
                            intent.getIntExtra("com.braralio.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentPos));
                }
            } else if ("com.braralio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.braralio.radio.extra.NOW_PLAYING_TEXT");

                // Empty or missing text shows the no_track string. Other text is blanked while the
                // service is stopped and a real title is already shown, so a stopped player does
                // not bring a title back.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }   else {
                    if (audioService != null && audioService.getState() ==
                                    AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.braralio.radio.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.braralio.radio.broadcast.ERROR".equals(action)) {
                String msg =
                        intent.getStringExtra("com.braralio.radio.extra.ERROR_MESSAGE");
                // A service error message replaces the track title; a null message changes
                // nothing.
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        public void onReceive(Context receivingContext, Intent intent) {
        }
    }

    /**
     * Each run flips the time text between visible and invisible. BlinkTimer's start and stop
     * decide when runs happen, and the callers make the text visible again after stopping.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        public void run() {
            if(timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible? View.VISIBLE: View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service's position, using "0:00" when the
     * position is -1. It re-posts itself every 1000 ms only while the service is playing, so the
     * tick ends by itself when playback stops.
     */
    private Runnable progressRunnable = new Runnable() {

        public void run() {
            if(audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        setTimeText(TimeFormatter.format(currentPos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * -1 means no swatch, and then the controls keep their background. bodyTextColor is passed on
     * as the colour for applyToolbarColors, and -1 there falls back to the theme.
     */
    protected void onToolbarSwatchReady(int swatch, int bodyTextColor) {
        if(swatch != -1 ) {
            toolbarSwatch=swatch;

            LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
            if(controlsView != null)
                controlsView.setBackgroundColor(toolbarSwatch);
        }
        applyToolbarColors(bodyTextColor);



    }

    /**
     * The manager takes the playlist from its static slot, so setCurrentPlaylist must run before
     * the SAVE intent is started. Completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.braralio.radio.Radio257968.PlaylistManager.action.SAVE", null, this,
                Radio257968_PlaylistManager.class);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257968_playlist.json");
        Radio257968_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved playlist file if it is no older than maxAgeMillisecs. The
     * answer arrives as PLAYLIST_LOADED or, failing that, PLAYLIST_NOT_LOADED, which starts an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.braralio.radio.Radio257968.PlaylistManager.action.LOAD", null, this,
                Radio257968_PlaylistManager.class);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257968_playlist.json");
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills and shows the track-info dialog for an item, using stream metadata when present. The
     * fields are cleared at once, but the dialog work is posted to the activity's handler, so
     * callers on other threads do not touch views.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        final ShoutcastInfo metadata = info;

        final AudioItem aItem = item;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    String sysNewline = System.getProperty("line.separator");
                    String track = aItem.title;

                    // Metadata is compared by identity with the shared empty instance. An empty
                    // result leaves the stream section blank.
                    if(metadata != null && metadata != ShoutcastInfo.empty()) {
                        String currentTrack = metadata.getSongTitle();
                        // For example, a title "Morning Show" with current song "Song X" becomes
                        // "Morning Show", a blank line, then "Song X".
                        if (currentTrack.length() > 0)
                            track += sysNewline +
                                    sysNewline + currentTrack;

                        // A non-zero status reads as online. The listener counts, peak, maximum
                        // and bitrate each go on their own line below it.
                        String shoutcast =
                                getString(metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                sysNewline + getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) +
                                sysNewline + getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) +
                                sysNewline + getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) +
                                sysNewline + getString(R.string.metadata_bitrate,
                                        metadata.bitrate);

                        trackInfoShoutcast = shoutcast;
                    } else {
                        trackInfoShoutcast = "";
                    }

                    String year = "";

                    String album = "";
                    String artist = "";

                    trackInfoTitle = track;
                    trackInfoAlbum = album;
                    trackInfoArtist = artist;
                    trackInfoYear = year;
                    trackInfoDescription = aItem.description;

                    // A new item always opens the dialog at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(aItem.uri);
                }
            });
        }
    }

    /**
     * Creates the two managed dialogs; other ids go to the superclass. The track-info view is
     * stored in a field so onPrepareDialog and onSaveInstanceState can reach it.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        LayoutInflater factory;

        switch (id) {
            case TRACK_INFO_DIALOG:
                factory = LayoutInflater.from(Radio257968.this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo, so a later recreation
                            // does not reopen the dialog.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(Radio257968.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running info task. The dialog is
                // removed only when a task existed, so a later showDialog builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;

                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track-info dialog from the stored fields, or starts the fetch when the progress
     * dialog is shown.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // After recreation the managed dialog can be prepared while nothing is meant to
                // show, or before the view exists; those cases leave it unfilled.
                if(!showingTrackInfo || trackInfoView == null)
                    return;

                TextView textView = (TextView)trackInfoView.findViewById(
                        R.id.title_text);

                if(textView != null) {
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                View view = null;
                TextView content = null;

                // Each section follows the same pattern: heading, divider and text are shown
                // together when the value is non-empty and hidden together otherwise, so no empty
                // heading remains.
                view = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                content = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (content != null) {
                        content.setText(trackInfoArtist);
                        content.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                content = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(view != null)
                        view.setVisibility(View.VISIBLE);

                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (content != null) {
                        content.setText(trackInfoAlbum);
                        content.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(view != null)
                        view.setVisibility(View.GONE);

                    if(lineView != null)
                        lineView.setVisibility(View.GONE);

                    if(content != null)
                        content.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                content = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(view != null)
                        view.setVisibility(View.VISIBLE);

                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (content != null) {
                        content.setText(trackInfoYear);
                        content.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(view != null)
                        view.setVisibility(View.GONE);

                    if(lineView != null)
                        lineView.setVisibility(View.GONE);

                    if(content != null)
                        content.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                content = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(view != null)
                        view.setVisibility(View.VISIBLE);

                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (content != null) {
                        content.setText(trackInfoShoutcast);
                        content.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(view != null)
                        view.setVisibility(View.GONE);

                    if(lineView != null)
                        lineView.setVisibility(View.GONE);

                    if(content != null)
                        content.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                content = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (content != null) {
                        content.setText(trackInfoDescription);
                        content.setVisibility(View.VISIBLE);

                        // The scroll is applied in a posted runnable so it runs after layout, when
                        // the text height is known. The offset restored from a saved bundle is
                        // reapplied this way.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (content != null)
                        content.setVisibility(View.GONE);
                }

                break;
            // Starts the fetch that fills the dialog, with the method chosen by item type. Live
            // streams use StreamInfoTask unless the URI equals lastBadHtml, in which case empty
            // info is shown at once. Assets are read from the app's assets, and any other URI goes
            // to RemoteInfoTask. Each task reports back through a listener that leads to
            // showTrackInfo.
            case GETTING_TRACK_INFO_DIALOG:
                if(pendingItem != null) {
                    AudioItem aItem = pendingItem;
                    if (aItem.type.isLiveStream()) {
                        if (isNewHtml(aItem.uri)) {
                            pendingItem = aItem;
                            StreamInfoTask.ResultListener listener =
                                    new Radio257968StreamInfoListener(this, aItem);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{aItem.uri});
                        } else {
                            showTrackInfo(aItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = aItem;
                        TrackInfoCallback listener = new Radio257968TrackInfoCallback(this, aItem);
                        if (aItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingTask = assetTask;
                            try {
                                String trackFile = aItem.uri;
                                // Asset paths are relative to the playlist folder when it is set.
                                // For example, folder "F" and file "a.mp3" open "F/a.mp3", while
                                // an empty folder opens "a.mp3".
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !("".equals(folderName))) {
                                    trackFile = folderName + "/" + trackFile;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(trackFile);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new Radio257968TrackInfoFallback(this, aItem));
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            pendingTask = remoteTask;
                            remoteTask.execute(new String[]{aItem.uri});
                        }
                    }
                } else {
                    if(handler != null)
                        handler.post(new Radio257968TrackInfoErrorToast(this));
                }
                break;
            default:
                break;
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * service's path for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Shows the pause button while playing and the play button otherwise. playing is forced false
     * unless the service is on this playlist, so another playlist's playback shows Play here.
     */
    private void setPlayingState(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

        }

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);

        }
    }

    /**
     * Selects the row and asks the service to play it. The item is read from the adapter, and
     * nothing is sent if it or the service is missing.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ?
                (AudioItem) adapter.getItem(trackIndex) : null;

        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            startIntent.putExtra("com.braralio.radio.extra.TRACK_INDEX", trackIndex);

            startService(startIntent);

            // Clearing the cached title view makes refreshPlaybackUi write the new title.
            trackTitleView = null;

            // If the service is not bound, the same intent also binds it. The UI refresh is then
            // left to onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    /**
     * Receives the audio service on bind and reconciles playlists with it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            //get service
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The UI is refreshed first; a paused player on this playlist also starts the blink.
            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkRunnable != null) {
                        blinkRunnable.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // Tell the AudioService current playlist.
                Playlist aPlaylist = audioService.getPlaylist();
                // When the service already holds a matching, non-empty playlist, the activity
                // adopts that very object and gives it to the adapter, so both sides share one
                // current index and state. Otherwise the service is given this activity's
                // playlist.
                if (aPlaylist != null && aPlaylist.size() != 0) {
                    // AudioService already has playlist, copy playlist state.

                    if (playlist.matches(aPlaylist)) {
                        playlist = aPlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(aPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track requested by the launch intent is played once and then cleared. The
                // autoPlayPending path plays the first row instead.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * True only when the service exists, this activity has a playlist, and the two playlists
     * match.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isCurrent =
                audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist());
        return isCurrent;
    }

    /**
     * On connect it switches the cache service to the shared record file and merges in the older
     * per-screen file, which is then deleted.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            //get service
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.changeCache("audio_cache.dat");
            cacheService.mergeAndDelete("Radio257968_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops the cache task reference once the cache service goes away.
            pendingDialog = null;
        }
    };

    /**
     * Records the text even when the title view is missing, so it can be saved and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTimeText(String timeText) {
        if(timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if(timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    /**
     * Stores the first fully visible row (0 when none) and the playlist's player state and current
     * track. These go in this activity's own preferences, separate from the file used by getPrefs.
     */
    private void savePlaylistState() {

        if(layoutManager == null)
            return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0;

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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

    /**
     * Asks the manager to build the playlist from the track resource arrays and save it. The
     * expander is configured like the direct build in onCreate but without tracks, so the manager
     * has the folder and modes. It is published through setCurrentPlaylist before the intent
     * starts, and refresh progress is shown until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.braralio.radio.Radio257968.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257968_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio257968/radio_playlist_974051_650123_257968";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio257968_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257968_track_files);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257968_track_titles);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257968_track_descriptions);
            intent.putExtra("com.braralio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257968_track_types);
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.FILENAME", "Radio257968_playlist.json");
        intent.putExtra("com.braralio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshItem();


    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use and swapping the
     * playlist later. It then restores the saved scroll row and performs any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257968));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);

        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        boolean onServicePlaylist = false;

        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {

                onServicePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on some other playlist. For example, a service paused on this same
                // playlist is not restarted.
                if(audioService.isStopped() || audioService.isPaused() && !onServicePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if(autoPlayPending) {
                onServicePlaylist = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !onServicePlaylist)
                    playTrack(0);
            } else {
                // With no autoplay requested there is nothing more to do, and the pending flag is
                // left as it is.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * The preferences file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.braralio.radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the effective shuffle mode. A saved name that is not a ShuffleMode makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode order = (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : null;

        // The saved mode wins; without one, the playlist's and then the service's mode are used.
        // The do/while(false) lets each branch leave with break.
        do {
            if (order != null)
                break;

            if (playlist != null) {
                order = playlist.shuffleMode;
                break;
            }

            if(audioService != null) {
                order = audioService.getShuffleMode();
                break;
            }

            order = Playlist.ShuffleMode.SEQUENTIAL;
        } while(false);

        return order;
    }

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Used when neither the theme nor a swatch supplies a colour.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;

    private int displayRotation = -1;
    private boolean playlistExpandable;
    private boolean retainedInstance;
    /**
     * True while the track-info dialog is meant to show. It is saved across recreation and cleared
     * by the dialog's OK and cancel.
     */
    boolean showingTrackInfo;

    private boolean autoPlayPending;
    /**
     * True from the bindService call until onStop; it blocks duplicate bind requests.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * When true, the refresh item stays in the toolbar menu. It is set for expandable playlists
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    private SeekBar seekBar;

    private CacheTask pendingDialog;
    private Toast toast = null;


    private AudioService audioService;
    private MenuItem refreshItem;
    /**
     * Set when progress was requested before the refresh item existed. onCreateOptionsMenu uses it
     * to start progress late.
     */
    private boolean startProgress;
    private boolean blinkVisible = false;

    /**
     * Row to play once the playlist and service are ready, or -1 for none. It is taken from the
     * launch intent's AutoPlayTrack extra.
     */
    private int autoPlayTrack = -1;

    /**
     * Created with the activity on the main thread, so runnables posted from the info tasks touch
     * views on that thread.
     */
    private final Handler handler = new Handler();

    private TextView timeCurrentView;
    private TextView trackTitleView;
}
