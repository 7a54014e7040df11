package com.braralio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The playlist manager's error paths, on the first station. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerErrorsTest extends PlaylistManagerHarness {
    public PlaylistManagerErrorsTest() {
        super("257813");
    }

    private String status(int broadcast) {
        return received.get(broadcast).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void aPlaylistOlderThanTheMaxAgeIsStale() throws Exception {
        setEmptyPlaylist();
        run(expandIntent(array("files"), array("types")));
        received.clear();
        Thread.sleep(20);
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", fileName()).putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), actions());
        assertEquals("STALE", status(0));
    }

    @Test
    public void aMissingPlaylistFileIsNotFound() throws Exception {
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", "Radio257813_missing.json"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), actions());
        assertEquals("NOT_FOUND", status(0));
    }

    @Test
    public void aPlaylistFileThatListsNoStreamFailsTheExpansion() throws Exception {
        setEmptyPlaylist();
        // The second track of these files is the stub's MP3, and these types call it a playlist.
        int files = app.getResources().getIdentifier("Radio257814_track_files", "array", app.getPackageName());
        run(expandIntent(files, array("types")));
        assertEquals(Arrays.asList("ERROR"), actions());
        assertEquals("ERROR_EXPANDING", status(0));
        assertFalse(app.getFileStreamPath(fileName()).exists());
    }

    @Test
    public void cancelStopsTheExpandAndLoadThatFollow() throws Exception {
        setEmptyPlaylist();
        run(intent("CANCEL"), expandIntent(array("files"), array("types")), intent("LOAD").putExtra(EXTRA + "FILENAME", fileName()));
        assertFalse(actions().contains("PLAYLIST_EXPANDED") || actions().contains("PLAYLIST_LOADED"));
        assertEquals("CANCELLED_EXPANDING", status(0));
        assertEquals("CANCELLED_LOADING", status(received.size() - 1));
        assertEquals("CANCELLED_LOADING", app.getSharedPreferences("com.braralio.radio.Radio257813.PlaylistManager", 0).getString("STATUS", null));
    }
}
