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
        "257813", "257814", "257815", "257832", "257833", "257834",
        "257835", "257836", "257837", "257838", "257839", "257840",
        "257841", "257842", "257843", "257844", "257845", "257846",
        "257847", "257848", "257849", "257850", "257857", "257858",
        "257859", "257860", "257861", "257862", "257956", "257957",
        "257958", "257959", "257960", "257961", "257962", "257963",
        "257964", "257965", "257966", "257967", "257968",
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

    @Test
    public void aCancelBeforeAnExpandIsReportedOnce() throws Exception {
        setEmptyPlaylist();
        run(intent("CANCEL"), expandIntent(array("files"), array("types")));
        assertEquals(Arrays.asList("ERROR"), actions());
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
    }
}
