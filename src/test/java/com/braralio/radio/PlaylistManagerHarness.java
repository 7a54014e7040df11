package com.braralio.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.braralio.radio.stubs.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Drives one station's playlist manager as Android runs it, with the stub server up. */
abstract class PlaylistManagerHarness {
    static final String EXTRA = "com.braralio.radio.PlaylistManager.extra.";

    final String station;
    StreamServer server;
    Application app;
    final List<Intent> received = new ArrayList<>();

    PlaylistManagerHarness(String station) {
        this.station = station;
    }

    @Before
    public void setUp() throws Exception {
        server = StreamServer.start(StreamServer.DEFAULT_PORT);
        app = RuntimeEnvironment.getApplication();
        Broadcasts.record(app, received, prefix() + "broadcast.",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    String prefix() {
        return "com.braralio.radio.Radio" + station + ".PlaylistManager.";
    }

    Class<? extends Service> managerClass() throws Exception {
        return Class.forName("com.braralio.radio.Radio" + station + "_PlaylistManager").asSubclass(Service.class);
    }

    int array(String suffix) {
        return app.getResources().getIdentifier("Radio" + station + "_track_" + suffix, "array", app.getPackageName());
    }

    /** The empty playlist that a station hands its manager before EXPAND. */
    void setCurrentPlaylist(Playlist playlist) throws Exception {
        managerClass().getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    Playlist getCurrentPlaylist() throws Exception {
        return (Playlist) managerClass().getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    Intent intent(String action) throws Exception {
        return new Intent(prefix() + "action." + action, null, app, managerClass());
    }

    Intent expandIntent(int files, int types) throws Exception {
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", files)
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
                .putExtra(EXTRA + "FILENAME", fileName())
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    String fileName() {
        return "Radio" + station + "_playlist.json";
    }

    /** Starts the intents on one service instance and lets its worker thread handle them. */
    void run(Intent... intents) throws Exception {
        ServiceController<? extends Service> controller = Robolectric.buildService(managerClass(), intents[0]).create();
        for (Intent intent : intents) controller.withIntent(intent).startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        ShadowLooper.idleMainLooper();
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) actions.add(intent.getAction().substring(prefix().length() + "broadcast.".length()));
        return actions;
    }

    /** Hands the manager the empty playlist that a station gives it before EXPAND. */
    void setEmptyPlaylist() throws Exception {
        setCurrentPlaylist(new Playlist.PlaylistExpander("Radio" + station, "Radio " + station)
                .expand(new String[0], null, null, null).build());
    }
}
