package com.braralio.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.braralio.radio.stubs.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as a ringtone through SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private StreamServer server;
    private Application app;
    private StartedServices services;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StreamServer.start(0);
        app = RuntimeEnvironment.getApplication();
        services = new StartedServices(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreHost.install();
        Broadcasts.record(app, received, "com.braralio.radio.SetRingtoneService.", "RINGTONE_SET", "ERROR");
    }

    @After
    public void tearDown() {
        services.destroyAll();
        server.stop();
    }

    private Intent set(AudioItem item, int type) {
        services.start(new Intent(app, SetRingtoneService.class)
                .putExtra("com.braralio.radio.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.braralio.radio.SetRingtoneService.RINGTONE_TYPE", type));
        services.settle();
        assertEquals(1, received.size());
        return received.remove(0);
    }

    @Test
    public void aTrackBecomesTheDefaultRingtone() throws Exception {
        String uri = server.url("/track.mp3");
        Intent set = set(new AudioItem(uri, "Sample Track", "", TrackType.FILE), RingtoneManager.TYPE_RINGTONE);

        assertEquals("com.braralio.radio.SetRingtoneService.RINGTONE_SET", set.getAction());
        File file = new File(set.getStringExtra("com.braralio.radio.extra.TO_PATH"));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), file.getParentFile());
        try (InputStream in = new URL(uri).openStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertEquals(MediaStore.AUTHORITY, ringtone.getAuthority());
        assertEquals("1", ringtone.getLastPathSegment());
    }

    @Test
    public void aTrackItCannotCopyIsAnError() {
        Intent error = set(new AudioItem(server.url("/missing.mp3"), "Missing", "", TrackType.FILE), RingtoneManager.TYPE_ALARM);
        assertEquals("com.braralio.radio.SetRingtoneService.ERROR", error.getAction());
        assertEquals("HTTP 404 for " + server.url("/missing.mp3"), error.getStringExtra("com.braralio.radio.extra.ERROR_MESSAGE"));
    }
}
