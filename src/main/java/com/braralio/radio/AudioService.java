/*
 * Plays a Playlist through one MediaPlayer at a time and is driven by intents whose actions are
 * built from ACTION. A PLAY for a playlist the service doesn't hold fires the caller's load
 * PendingIntent and waits for the manager's broadcast. Playlist managers reach the running
 * instance through the static hooks to install loaded lists or mark held ones stale. play uses the
 * cached file from the CACHE_FILE map when there is one. The MediaPlayer callbacks drive setState,
 * which updates the playlist, broadcasts, the foreground notification and the one-second position
 * ticker.
 */
package com.braralio.radio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The playback service that the stations bind to and drive with intents. It plays the current
 * track of its playlist on a MediaPlayer (the cached copy when the audio cache holds one), moves
 * on by the playlist's shuffle and repeat modes, and reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.braralio.radio.audio.action.";
    private static final String BROADCAST = "com.braralio.radio.broadcast.";
    private static final String EXTRA = "com.braralio.radio.extra.";
    private static final String CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' hooks. */
    private static volatile AudioService running;

    /** The player type that the last command asked for. */
    public int playerType;
    private volatile Playlist playlist;
    /** Set when the playlist the service holds was expanded anew, so it is to be loaded again. */
    private volatile boolean playlistStale;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private boolean autoPlay = true;
    /**
     * True when play() fell back to the track's URI because no existing cached file was found.
     */
    private boolean streaming;
    private String nowPlayingText = "";
    /** A PLAY that waits for its playlist to be loaded: the playlist's id and the track index. */
    private String pendingPlaylistId;
    private int pendingIndex;
    private BroadcastReceiver managerReceiver;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself every 1000 ms only while Playing, broadcasting the current position each
     * time.
     */
    private final Runnable positionUpdate = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.Playing) {
                broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getPosition()));
                handler.postDelayed(this, 1000);
            }
        }
    };

    /** A loaded playlist takes the place of the one with its id that the service holds or awaits. */
    static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = running;
        if (loaded == null || service == null) return;
        Playlist current = service.playlist;
        // Accepts the loaded list if a PLAY is waiting for its id or the held list has its id;
        // lists with other ids are ignored.
        if (loaded.id.equals(service.pendingPlaylistId) || (current != null && loaded.id.equals(current.id))) {
            // Keeps the position when the held list is replaced: a held list on track 3 that is
            // reloaded stays on track 3.
            if (current != null && loaded.id.equals(current.id)) loaded.setCurrentIndex(current.getCurrentIndex());
            service.playlist = loaded;
            service.playlistStale = false;
        }
    }

    /** The playlist that was expanded is out of date if the service holds it. */
    static void onPlaylistExpanded(Playlist original) {
        AudioService service = running;
        Playlist current = service == null ? null : service.playlist;
        if (original != null && current != null && original.id.equals(current.id)) {
            // Only marks the list; the next PLAY for that id sees playlistStale and reloads before
            // playing.
            service.playlistStale = true;
        }
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        playlistStale = false;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True while a track is loaded, whether it plays or not. */
    public boolean isActive() {
        return state != PlayerState.Stopped;
    }

    /** True when the track playing comes from the network rather than from the cache. */
    public boolean isStreaming() {
        return isActive() && streaming;
    }

    public boolean hasTrack() {
        return playlist != null && playlist.isValidIndex(playlist.getCurrentIndex());
    }

    public AudioItem getCurrentItem() {
        return playlist == null ? null : playlist.getCurrentItem();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The position in the current track, in milliseconds. */
    public int getPosition() {
        // The MediaPlayer is only asked in Playing or Paused; while Preparing or Stopped the
        // position is 0.
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused) ? player.getCurrentPosition() : 0;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    /** Whether a track starts playing as soon as it is prepared; a PLAY sets it again. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Rewinds the current track to its start. */
    public void reset() {
        // Seeks only a started or paused track, but position 0 is broadcast in every state.
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
            player.seekTo(0);
        }
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", 0));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first so the static playlist hooks can reach this instance.
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android 8; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        // An intent with no action does nothing; every path returns START_NOT_STICKY, so the
        // system does not recreate the service after killing it.
        if (action == null) return START_NOT_STICKY;
        // A missing PLAYER_TYPE extra keeps the previous value.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (action.equals(getPlayAction())) {
            autoPlay = true;
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // With no current track yet, the playlist plays from its first track.
            int index = Math.max(intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex()), 0);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Loads first only with both an id and a load intent, when the held list is absent,
            // stale or a different one. Holding A and asked for B, it loads B; asked for A again
            // with A not stale, it plays at once.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || playlistStale || !playlistId.equals(playlist.id))) {
                loadThenPlay(playlistId, index, intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX"), loadIntent);
            } else if (index == getPlaylistIndex() && state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            } else {
                play(index);
            }
        } else if (action.equals(getPauseAction())) {
            // A pause in any other state, such as Preparing, is ignored.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getNextAction())) {
            // The new current index is played only when advance or previous reports true.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) play(playlist.getCurrentIndex());
        } else if (action.equals(getPreviousAction())) {
            if (playlist != null && playlist.previous()) play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    private int getPlaylistIndex() {
        return playlist == null ? -1 : playlist.getCurrentIndex();
    }

    /** Sends the playlist's load intent and plays the track once its manager reports the load. */
    private void loadThenPlay(String playlistId, int index, String managerPrefix, PendingIntent loadIntent) {
        // Only one load waits at a time: a new request replaces the previous receiver and pending
        // id, so the earlier request is dropped.
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        if (managerReceiver != null) broadcastManager.unregisterReceiver(managerReceiver);
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // One-shot: the first matching broadcast unregisters the receiver, whether the
                // load succeeded or not.
                broadcastManager.unregisterReceiver(this);
                managerReceiver = null;
                String id = pendingPlaylistId;
                pendingPlaylistId = null;
                // Plays only on a success broadcast and only if onPlaylistLoaded has already
                // installed the list with the awaited id. The check uses the local id because
                // pendingPlaylistId was just cleared. A PLAYLIST_LOADED without that earlier call
                // ends in the no-playlist error.
                if (intent.getAction().endsWith("PLAYLIST_LOADED") && playlist != null && playlist.id.equals(id)) {
                    play(pendingIndex);
                } else {
                    broadcastError(getString(R.string.error_no_playlist));
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"}) {
            // The actions carry the manager's prefix: the prefix p. gives
            // p.broadcast.PLAYLIST_LOADED.
            filter.addAction(managerPrefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(managerReceiver, filter);
        // The receiver is registered before sending, so a load that is answered at once is not
        // missed.
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    /** Starts the track at the index: prepared from the cached copy if there is one, else from its URI. */
    private void play(int index) {
        // A missing list or an index out of range only broadcasts an error; the current player
        // keeps going.
        if (playlist == null || !playlist.isValidIndex(index)) {
            broadcastError(playlist == null ? getString(R.string.error_no_playlist) : getString(R.string.error_invalid_track_path, String.valueOf(index)));
            return;
        }
        // The old player is released before the index moves, so it fires no more callbacks; the mp
        // != player checks catch any that were already queued.
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        String source = item.uri;
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CacheSettings.CACHE_FILE);
        // The cached copy is used only when the map marks it downloaded and the file still exists;
        // if the file was deleted, the URI is streamed instead.
        if (cacheMap != null && cacheMap.isCached(item.uri) && new File(cacheMap.getPath(item.uri)).exists()) {
            source = cacheMap.getPath(item.uri);
        }
        streaming = source.equals(item.uri);
        // Falls back to the URI when the title is null or empty.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index)
                .putExtra(EXTRA + "PLAYLIST_ID", playlist.id));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(source);
            // prepareAsync returns at once; onPrepared later starts or pauses the track according
            // to autoPlay.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            releasePlayer();
            setState(PlayerState.Stopped);
            broadcastError(getString(R.string.error_invalid_track_path, source));
            return;
        }
        setState(PlayerState.Preparing);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores callbacks from a player that play() has already replaced.
        if (mp != player) return;
        if (autoPlay) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            setState(PlayerState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) return;
        // TRACK_ENDED lets the playlist apply its modes; when it reports false, the list is
        // finished and playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
        // afterwards.
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcastError(getString(R.string.error_invalid_track_path, nowPlayingText));
        return true;
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Reports the state; the notification shows while a track is loaded. */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) playlist.playerState = newState;
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
        // Always cancelled and re-posted only for Playing, so pausing stops position broadcasts
        // and no more than one ticker chain runs.
        handler.removeCallbacks(positionUpdate);
        if (newState == PlayerState.Playing) handler.post(positionUpdate);
        // Stopped drops foreground status and removes the notification; any other state reposts it
        // under NOTIFICATION_ID, which also refreshes its text.
        if (newState == PlayerState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(playlist == null ? getString(R.string.app_name) : playlist.name)
                .setContentText(getString(R.string.listening_to, nowPlayingText))
                .setOnlyAlertOnce(true)
                .setOngoing(state == PlayerState.Playing);
        if (playlist != null && playlist.ownerClassName != null) {
            // Opens the playlist owner's screen flagged fromNotification; with no owner class the
            // notification has no tap action.
            Intent open = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // Filters that list CATEGORY_DEFAULT, such as the one in loadThenPlay, match only intents
        // that carry it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Cancels the ticker, any waiting load receiver and the player; running is cleared only if
        // a newer instance hasn't already replaced it.
        handler.removeCallbacks(positionUpdate);
        if (managerReceiver != null) broadcastManager.unregisterReceiver(managerReceiver);
        releasePlayer();
        if (running == this) running = null;
        super.onDestroy();
    }
}
