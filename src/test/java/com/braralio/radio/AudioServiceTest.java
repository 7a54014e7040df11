/*
 * Drives AudioService through the start intents a station sends, against Robolectric's
 * ShadowMediaPlayer, which reports the registered URLs as 5-second media and one URL as failing.
 * Every command carries PLAYER_TYPE 3. The main looper is idled by given amounts of simulated time
 * so that preparation, playback position and track ends advance. Broadcasts under the app's prefix
 * are recorded, and reports() turns them into a readable list of state names, "TRACK n", the
 * now-playing text or "ERROR message". reports() also clears the list, so each check sees only
 * what happened since the previous one.
 */
package com.braralio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** Playback through AudioService as the stations drive it; MediaPlayer is the host's. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String BROADCAST = "com.braralio.radio.broadcast.";
    private static final String EXTRA = "com.braralio.radio.extra.";
    /**
     * No server is started in this class; the shadow answers for these URLs directly, which act
     * only as keys.
     */
    private static final String BASE = "http://127.0.0.1:18080";
    /**
     * Every registered source reports this length, so idling DURATION plus 300 ms carries a
     * playing track past its end.
     */
    private static final int DURATION = 5000;

    private Application app;
    private StartedServices services;
    private AudioService audio;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        services = new StartedServices(app);
        // The host's part: the media that the stub's URLs serve.
        for (String path : new String[] {"/stream/one", "/stream/two", "/track.mp3"}) {
            // Each of these sources has a 5000 ms duration and a 100 ms preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BASE + path), new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        }
        // setDataSource throws this exception for the broken URL.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BASE + "/broken.mp3"), new java.io.IOException("unplayable"));
        Broadcasts.record(app, received, BROADCAST, "TRACK_CHANGED", "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR");
        audio = (AudioService) ((ServiceBinder<?>) services.create(AudioService.class).onBind(new Intent())).serviceRef.get();
    }

    @After
    public void tearDown() {
        services.destroyAll();
    }

    /**
     * Builds a playlist for station Radio257813. Entries are BASE plus each path, titled "Track i"
     * by index; paths under /stream are typed live and all others file. The third array holds only
     * nulls.
     */
    private static Playlist playlist(String... paths) {
        String[] files = new String[paths.length];
        String[] titles = new String[paths.length];
        String[] types = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            files[i] = BASE + paths[i];
            titles[i] = "Track " + i;
            types[i] = paths[i].startsWith("/stream") ? "live" : "file";
        }
        return new Playlist.PlaylistExpander("Radio257813", "Radio 257813").expand(files, titles, new String[paths.length], types).build();
    }

    private void command(String action, int trackIndex) {
        Intent intent = new Intent("com.braralio.radio.audio.action." + action, null, app, AudioService.class);
        // A negative index leaves TRACK_INDEX out, which is how PAUSE, STOP, NEXT and PREVIOUS are
        // sent.
        if (trackIndex >= 0) intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        services.start(intent.putExtra(EXTRA + "PLAYER_TYPE", 3));
    }

    /** What the service reported: state names, "TRACK n", the now-playing text and errors. */
    private List<String> reports() {
        List<String> reports = new ArrayList<>();
        for (Intent intent : received) {
            String action = intent.getAction().substring(BROADCAST.length());
            if (action.equals("STATE_CHANGED")) reports.add(intent.getStringExtra(EXTRA + "STATE"));
            else if (action.equals("TRACK_CHANGED")) reports.add("TRACK " + intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
            else if (action.equals("NOW_PLAYING_TEXT_CHANGED")) reports.add(intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
            else reports.add("ERROR " + intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        }
        received.clear();
        return reports;
    }

    private void idle(int millis) {
        // Advances simulated time by millis and runs everything that falls due; 0 runs only what
        // is already due.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void playingATrackPreparesItThenPlaysWithItsNotification() {
        audio.setPlaylist(playlist("/stream/one", "/track.mp3"));
        command("PLAY", 1);
        idle(0);
        // With no time passed, the track has been selected, its title published and preparation
        // begun.
        assertEquals(List.of("TRACK 1", "Track 1", "Preparing"), reports());
        // The 100 ms preparation delay ends within these 200 ms, so playback starts.
        idle(200);
        assertEquals(List.of("Playing"), reports());
        assertTrue(audio.isPlaying());
        assertEquals(app.getString(R.string.listening_to, "Track 1"),
                shadowOf(audio).getLastForegroundNotification().extras.getString("android.text"));
        idle(1500);
        // After 1.5 s of simulated playback the position has advanced by at least 1000 ms.
        assertTrue(audio.getPosition() >= 1000);
    }

    @Test
    public void pauseResumesWhereItWasAndStopEndsPlayback() {
        audio.setPlaylist(playlist("/stream/one", "/track.mp3"));
        command("PLAY", 0);
        idle(200);
        // Discards the start-up sequence so that the next check sees only the pause.
        reports();
        command("PAUSE", -1);
        idle(0);
        assertEquals(List.of("Paused"), reports());
        // PLAY on the paused track reports only Playing, with no Preparing, so playback resumes.
        command("PLAY", 0);
        idle(0);
        assertEquals(List.of("Playing"), reports());
        command("STOP", -1);
        idle(0);
        assertEquals(List.of("Stopped"), reports());
        assertTrue(shadowOf(audio).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousWrapAroundThePlaylist() {
        Playlist playlist = playlist("/stream/one", "/stream/two", "/track.mp3");
        audio.setPlaylist(playlist);
        command("PLAY", 2);
        command("NEXT", -1);
        // The last of three tracks wraps to 0 as soon as NEXT is delivered, before any idling.
        assertEquals(0, playlist.getCurrentIndex());
        command("PREVIOUS", -1);
        // From 0, the first PREVIOUS wraps to 2 and the second goes to 1.
        command("PREVIOUS", -1);
        idle(200);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Playing", audio.getState().name());
    }

    @Test
    public void theEndOfATrackMovesOnByTheRepeatAndShuffleModes() {
        Playlist playlist = playlist("/stream/one", "/stream/two", "/track.mp3");
        audio.setPlaylist(playlist);
        audio.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command("PLAY", 1);
        idle(DURATION + 300);
        // ONE_TRACK replays track 1 when it ends, so the index stays at 1.
        assertEquals(1, playlist.getCurrentIndex());

        audio.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command("PLAY", 2);
        idle(DURATION + 300);
        // ALL_TRACKS wraps from the last track back to the first and keeps playing.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(audio.isPlaying());

        // Shuffle is set on the playlist directly; after the next end the index has left 0.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        idle(DURATION + 300);
        assertNotEquals(0, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        audio.setRepeatMode(Playlist.RepeatMode.OFF);
        command("PLAY", 2);
        reports();
        idle(DURATION + 300);
        // With repeat OFF and sequential order, the end of the last track stops playback, with no
        // track change reported.
        assertEquals(List.of("Playing", "Stopped"), reports());
    }

    @Test
    public void aDataSourceThatFailsIsReportedAsAnError() {
        audio.setPlaylist(playlist("/broken.mp3"));
        command("PLAY", 0);
        idle(0);
        // Only the last two reports are checked, since the earlier ones are not fixed here.
        List<String> reports = reports();
        assertEquals("Stopped", reports.get(reports.size() - 2));
        // The error comes after the state turns Stopped and names the failing URL.
        assertEquals("ERROR " + app.getString(R.string.error_invalid_track_path, BASE + "/broken.mp3"), reports.get(reports.size() - 1));
        assertTrue(audio.isStopped());
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItThroughItsManagerFirst() throws Exception {
        // The saved file holds station 257813's two-track playlist while the service holds another
        // station's, so a PLAY for 257813 must load it first.
        new Playlist.PlaylistLoader(playlist("/stream/one", "/track.mp3")).save(app, "Radio257813_playlist.json");
        audio.setPlaylist(new Playlist.PlaylistExpander("Radio257814", "Radio 257814")
                .expand(new String[] {BASE + "/stream/two"}, null, null, null).build());
        services.start(playFromManager("Radio257813_missing.json"));
        services.settle();
        // A manager pointed at a missing file loads nothing, and the service reports
        // error_no_playlist.
        assertEquals(List.of("ERROR " + app.getString(R.string.error_no_playlist)), reports());

        services.start(playFromManager("Radio257813_playlist.json"));
        services.settle();
        idle(200);
        // After the load, PLAY proceeds as with a loaded playlist: track 1 is selected, prepared
        // and played.
        assertEquals(List.of("TRACK 1", "Track 1", "Preparing", "Playing"), reports());
        assertEquals("Radio257813", audio.getPlaylist().id);
        assertEquals(BASE + "/track.mp3", audio.getCurrentItem().uri);
    }

    /** A PLAY of track 1 of station 257813's playlist, loaded by its manager from this file. */
    private Intent playFromManager(String file) {
        // The request code is the file name's length, so the two file names here give distinct
        // PendingIntents rather than one matched and reused.
        Intent load = Radio257813_PlaylistManager.createLoadIntent(app, file);
        return new Intent("com.braralio.radio.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "Radio257813")
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Radio257813_PlaylistManager.getPrefix())
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, file.length(), load, PendingIntent.FLAG_IMMUTABLE));
    }
}
