/*
 * Runs StreamInfoTask against a local StreamServer, and RemoteInfoTask against that server's
 * /track.mp3. Every callback is collected in results, in the order it arrives. Each task delivers
 * through Robolectric's main looper, so await idles that looper until the expected number of
 * entries is in. A failed status lookup adds three entries: the error code, the stream URL, then
 * ShoutcastInfo.empty() through onResult. A success adds one entry. Each test gets a fresh server
 * on a free port.
 */
package com.braralio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import com.braralio.radio.stubs.StreamServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The track-info tasks: a stream server's status page, and a file's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private StreamServer server;
    /**
     * Holds ShoutcastInfo or TrackInfo objects, and for each error an Integer code followed by the
     * URL String, which may be null.
     */
    private final List<Object> results = new ArrayList<>();
    private final StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
        @Override
        public void onResult(ShoutcastInfo info) {
            results.add(info);
        }

        @Override
        public void onError(String streamUrl, int code) {
            results.add(code);
            results.add(streamUrl);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = StreamServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Lets the task's background work and its delivery on the main thread happen. */
    private void await(int count) throws InterruptedException {
        // Runs at most 250 rounds of 20 ms, about 5 s in all. The assert below fails if fewer
        // entries came, or if more than count had already arrived.
        for (int i = 0; i < 250 && results.size() < count; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(count, results.size());
    }

    @Test
    public void aStreamsStatusPageIsParsedFromItsServersRealState() throws Exception {
        // Reading one body byte proves the server has counted this connection, because stream()
        // registers the listener before writing the first frame. The stream stays open until the
        // result is in, so every listener figure on the status page is 1.
        try (InputStream listening = new URL(server.url("/stream/radio257813")).openStream()) {
            assertTrue(listening.read() >= 0);
            new StreamInfoTask(listener).execute(server.url("/stream/radio257813"));
            await(1);
        }
        ShoutcastInfo info = (ShoutcastInfo) results.get(0);
        assertEquals(1, info.status);
        assertEquals(1, info.currentListeners);
        assertEquals(1, info.uniqueListeners);
        assertEquals(1, info.peakListeners);
        assertEquals(StreamServer.MAX_LISTENERS, info.maxListeners);
        assertEquals(StreamServer.BITRATE_KBPS, info.bitrate);
        assertEquals(StreamServer.DEFAULT_SONG_TITLE, info.getSongTitle());
    }

    @Test
    public void aPageThatIsNotAStatusPageOrHoldsNoNumbersHandsOnTheStreamsUrl() throws Exception {
        // A one-element array, so that the handler lambda sees the page that is swapped in below
        // for the second run.
        String[] page = {"<html><body>Welcome</body></html>"};
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/7.html", exchange -> {
            byte[] body = page[0].getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        String stream = "http://127.0.0.1:" + other.getAddress().getPort() + "/stream";
        try {
            new StreamInfoTask(listener).execute(stream);
            await(3);
            // This page has seven comma-separated fields, but they are not numbers. The expected
            // results give code -3 for it, against -1 for the page without any fields.
            page[0] = "<html><body>seven,up,x,y,z,w,Song</body></html>";
            new StreamInfoTask(listener).execute(stream);
            await(6);
        } finally {
            other.stop(0);
        }
        assertEquals(Arrays.asList(-1, stream, ShoutcastInfo.empty(), -3, stream, ShoutcastInfo.empty()), results);
    }

    @Test
    public void aServerThatIsDownGivesCodeMinusTwoAndNoInformation() throws Exception {
        String url = server.url("/stream/radio257813");
        server.stop();
        new StreamInfoTask(listener).execute(url);
        await(3);
        // With the server stopped the connection fails, and the task reports -2 with a null URL.
        // Its result is the same empty instance that ShoutcastInfo.empty() returns, which is why
        // the test uses assertSame.
        assertEquals(-2, results.get(0));
        assertNull(results.get(1));
        assertSame(ShoutcastInfo.empty(), results.get(2));
    }

    @Test
    public void aFilesTagsAreRead() throws Exception {
        String url = server.url("/track.mp3");
        // The host's part: the tags that the media framework reads from the stub's MP3.
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        // Robolectric's retriever returns only the metadata registered for a matching data source.
        // So these three values, not the tag bytes inside TRACK_MP3, are what the task receives.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stub Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        new RemoteInfoTask(new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                results.add(info);
            }
        }).execute(url);
        await(1);
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Stub Artist", info.artist);
        assertEquals("Stub Album", info.album);
        assertEquals("2024", info.year);
    }
}
