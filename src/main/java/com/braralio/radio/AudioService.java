package com.braralio.radio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service that the stations bind to. For now it holds only the playlist hooks that
 * the playlist managers call.
 */
public class AudioService extends Service {
    /** The playlist the service plays, shared with the managers' hooks. */
    static volatile Playlist playlist;
    /** Set when the playlist the service holds was expanded anew, so it is to be loaded again. */
    static volatile boolean playlistStale;

    /** A loaded playlist with the id of the one the service holds takes its place. */
    static void onPlaylistLoaded(Playlist loaded) {
        Playlist current = playlist;
        if (loaded != null && current != null && loaded.id.equals(current.id)) {
            playlist = loaded;
            playlistStale = false;
        }
    }

    /** The playlist that was expanded is out of date if the service holds it. */
    static void onPlaylistExpanded(Playlist original) {
        Playlist current = playlist;
        if (original != null && current != null && original.id.equals(current.id)) {
            playlistStale = true;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
