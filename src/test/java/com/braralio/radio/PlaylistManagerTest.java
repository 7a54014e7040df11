package com.braralio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** EXPAND with save, then LOAD, through every station's playlist manager as Android runs it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest extends PlaylistManagerHarness {
    static final String[] STATIONS = {
        "257813",
    };

    @ParameterizedRobolectricTestRunner.Parameters(name = "Radio{0}")
    public static Collection<Object[]> stations() {
        List<Object[]> list = new ArrayList<>();
        for (String station : STATIONS) list.add(new Object[] {station});
        return list;
    }

    public PlaylistManagerTest(String station) {
        super(station);
    }

    @Test
    public void expandsSavesAndLoadsTheStationsTracks() throws Exception {
        setEmptyPlaylist();
        run(expandIntent(array("files"), array("types")));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());

        setCurrentPlaylist(null);
        received.clear();
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", fileName()));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), actions());

        Resources res = app.getResources();
        String[] files = res.getStringArray(array("files"));
        String[] titles = res.getStringArray(array("titles"));
        String[] types = res.getStringArray(array("types"));
        Playlist loaded = getCurrentPlaylist();
        int item = 0;
        for (int i = 0; i < files.length; i++) {
            if (types[i].equals("playlist")) {
                String kind = files[i].endsWith(".pls") ? "pls" : "m3u";
                for (int entry = 1; entry <= 2; entry++, item++) {
                    assertEquals(server.url("/stream/" + kind + entry), loaded.getItem(item).uri);
                    assertTrue(loaded.getItem(item).type.isLiveStream());
                }
            } else {
                AudioItem audioItem = loaded.getItem(item++);
                assertEquals(files[i], audioItem.uri);
                assertEquals(titles[i], audioItem.title);
                assertEquals(TrackType.fromName(types[i]), audioItem.type);
            }
        }
        assertEquals(item, loaded.size());
    }
}
