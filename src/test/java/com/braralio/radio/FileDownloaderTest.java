package com.braralio.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;

import com.braralio.radio.stubs.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String BROADCAST = "com.braralio.radio.FileDownloader.broadcast.";

    private StreamServer server;
    private Application app;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StreamServer.start(0);
        app = RuntimeEnvironment.getApplication();
        Broadcasts.record(app, received, BROADCAST, "DOWNLOADED", "ERROR");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void download(String uri, File to) {
        Intent intent = new Intent(app, FileDownloader.class)
                .putExtra("com.braralio.radio.extra.FROM_URI", uri)
                .putExtra("com.braralio.radio.extra.TO_PATH", to.getAbsolutePath());
        Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void downloadsTheTrackIntoAFileNamedFromItsUrl() throws Exception {
        String uri = server.url("/track.mp3");
        download(uri, app.getCacheDir());

        assertEquals(1, received.size());
        Intent done = received.get(0);
        assertEquals(BROADCAST + "DOWNLOADED", done.getAction());
        File file = new File(app.getCacheDir(), "track.mp3");
        assertEquals(file.getAbsolutePath(), done.getStringExtra("com.braralio.radio.extra.TO_PATH"));
        byte[] served;
        try (InputStream in = new URL(uri).openStream()) {
            served = in.readAllBytes();
        }
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aUrlTheServerDoesNotServeEndsInTheErrorBroadcast() {
        String uri = server.url("/missing.mp3");
        File to = new File(app.getCacheDir(), "missing.mp3");
        download(uri, to);

        assertEquals(1, received.size());
        Intent error = received.get(0);
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertEquals(uri, error.getStringExtra("com.braralio.radio.extra.FROM_URI"));
        assertFalse(to.exists());
    }
}
