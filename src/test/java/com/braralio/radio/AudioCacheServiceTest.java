/*
 * Drives AudioCacheService as the app does, through start intents carrying a FROM_URI key and
 * through direct calls on the bound service, against a local StreamServer. Broadcasts under the
 * cache prefix are recorded in order into received. actions() turns them into names, replacing
 * each STATUS_CHANGE by the status it carries, so a test can compare a whole sequence. Work
 * finishes through settle(), or, where it runs on other threads, through await(), which polls the
 * main looper.
 */
package com.braralio.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import com.braralio.radio.stubs.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The audio cache's jobs through AudioCacheService, its helper services and FileDownloader. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String BROADCAST = "com.braralio.radio.AudioCache.broadcast.";
    private static final String EXTRA = "com.braralio.radio.extra.";

    private StreamServer server;
    private Application app;
    private final List<Intent> received = new ArrayList<>();
    private StartedServices services;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        server = StreamServer.start(0);
        app = RuntimeEnvironment.getApplication();
        services = new StartedServices(app);
        // The host's part: external storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Cleared before the service is created, so that a map held from an earlier test is not
        // carried over.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        Broadcasts.record(app, received, BROADCAST,
                "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED");
        cache = startCacheService();
    }

    @After
    public void tearDown() {
        services.destroyAll();
        server.stop();
    }

    /** A cache service as a station binds it: the shared cache file is made current. */
    private AudioCacheService startCacheService() {
        AudioCacheService created = services.create(AudioCacheService.class);
        // The cast relies on onBind returning a ServiceBinder. The service is then taken back
        // through its weak reference.
        AudioCacheService service = (AudioCacheService) ((ServiceBinder<?>) created.onBind(new Intent())).serviceRef.get();
        service.changeCache("audio_cache.dat");
        // The cache change is settled, and its broadcasts are cleared so that they don't appear in
        // the tests' sequences.
        services.settle();
        received.clear();
        return service;
    }

    /** Idles the main looper until a broadcast of that name arrives (work on other threads). */
    private Intent await(String name) throws InterruptedException {
        // 250 passes with a 20 ms sleep each give about five seconds before the test fails,
        // listing the actions seen.
        for (int i = 0; i < 250; i++) {
            // Each pass idles the main looper so that work posted to it runs before received is
            // checked.
            ShadowLooper.idleMainLooper();
            for (Intent intent : received) {
                if (intent.getAction().equals(BROADCAST + name)) return intent;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + name + " broadcast; got " + actions());
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // Strips the prefix, so an action ending in ".DOWNLOADED" becomes "DOWNLOADED".
            String action = intent.getAction().substring(BROADCAST.length());
            actions.add(action.equals("STATUS_CHANGE") ? intent.getStringExtra(EXTRA + "STATUS") : action);
        }
        return actions;
    }

    private Intent command(String action, String key) {
        // An explicit intent for the cache service; FROM_URI carries the cache key, which is the
        // track's URL.
        return new Intent("com.braralio.radio.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", key);
    }

    private void start(Intent intent) {
        services.start(intent);
    }

    private String download(String path) {
        String key = server.url(path);
        start(command("DOWNLOAD", key));
        services.settle();
        return key;
    }

    @Test
    public void downloadsATrackIntoTheCacheThenAnswersThatItIsThere() throws Exception {
        String key = server.url("/track.mp3");
        Intent autoplay = new Intent("test.AUTOPLAY");
        // The autoplay PendingIntent wraps a plain broadcast; the test later checks that its
        // action was the first app-wide broadcast sent.
        start(command("DOWNLOAD", key).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, autoplay, PendingIntent.FLAG_IMMUTABLE)));
        // Checked before settling: the download notification is already in the foreground once the
        // start is delivered.
        assertEquals(app.getString(R.string.status_downloading),
                shadowOf(cache).getLastForegroundNotification().extras.getString("android.title"));
        services.settle();

        // QUEUED appears only as a status. DOWNLOADING and DOWNLOADED each appear once as a status
        // and once as their own broadcast, and SAVED follows when the map is written.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED", "SAVED"), actions());
        // Index 4, the second DOWNLOADED entry, is the one that carries TO_PATH.
        File file = new File(received.get(4).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(cache.getFilePath(key), file.getPath());
        // The cached bytes are compared with a fresh fetch of the same URL from the stub server.
        try (InputStream in = new URL(key).openStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
        assertTrue(cache.isCached(key));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());

        received.clear();
        // A second download of a key that is already cached reports only READY and
        // ALREADY_IN_CACHE, with the same path.
        download("/track.mp3");
        assertEquals(List.of("READY", "ALREADY_IN_CACHE"), actions());
        assertEquals(file.getPath(), received.get(1).getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDownloadTheServerRefusesMarksTheItemAsFailed() {
        String key = download("/missing.mp3");
        // The sequence mirrors a success, with ERROR in place of DOWNLOADED.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADING", "ERROR", "ERROR", "SAVED"), actions());
        // The server's refusal shows up in the FILE extra of the second ERROR entry, which
        // contains the status code 404.
        assertTrue(received.get(4).getStringExtra(EXTRA + "FILE").contains("404"));
        assertFalse(cache.isCached(key));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // A live stream never ends, so the download is still running when it is cancelled.
        String key = server.url("/stream/cancel");
        start(command("DOWNLOAD", key));
        // settle would wait on a download that never ends, so only the start is delivered here and
        // await watches for the download to begin.
        services.deliverStarted();
        await("DOWNLOADING");
        cache.cancelDownload(key);
        // Once the download is cancelled, settle can finish.
        services.settle();

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(key).state);
        assertTrue(actions().contains("CANCELLED"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedCopy() throws Exception {
        String key = download("/track.mp3");
        File file = new File(cache.getFilePath(key));
        received.clear();

        start(command("DELETE", key));
        // await polls until DELETED arrives instead of settling once.
        Intent deleted = await("DELETED");
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(key));
    }

    @Test
    public void aCachedCopyThatCannotBeDeletedIsAnError() throws Exception {
        String key = download("/track.mp3");
        File file = new File(cache.getFilePath(key));
        // Replacing the cached file with a non-empty directory of the same name makes File.delete
        // fail. The key must then stay cached and the error must name the path.
        assertTrue(file.delete() && file.mkdir() && new File(file, "keep").createNewFile());
        received.clear();

        start(command("DELETE", key));
        Intent error = await("ERROR");
        assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(cache.isCached(key));
    }

    @Test
    public void theCacheMapIsSavedLoadedAndAStationsOldFileMergedIn() throws Exception {
        String key = download("/track.mp3");
        assertTrue(actions().contains("SAVED"));
        // The map is written to the app's private files under the shared cache name.
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // A map holding one downloaded entry, written under an older per-station file name for
        // mergeAndDelete to read.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilename("http://127.0.0.1/old.mp3", "old.mp3");
        old.setDownloaded("http://127.0.0.1/old.mp3", true);
        old.writeTo(app.getFileStreamPath("Radio257813_cache.dat"));

        // Destroying the services and dropping the held map forces the new service to read the map
        // from disk. This proves that SAVED persisted the first key.
        services.destroyAll();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        cache = startCacheService();
        assertTrue(cache.isCached(key));

        // Merging reports LOADED once and adds the old entry next to the existing one.
        cache.mergeAndDelete("Radio257813_cache.dat");
        services.settle();
        assertEquals(List.of("LOADED"), actions());
        assertTrue(cache.isCached(key));
        assertTrue(cache.isCached("http://127.0.0.1/old.mp3"));
        // Deletion of the old file may lag behind LOADED, so the loop waits up to about five
        // seconds for it.
        for (int i = 0; i < 250 && app.getFileStreamPath("Radio257813_cache.dat").exists(); i++) Thread.sleep(20);
        assertFalse(app.getFileStreamPath("Radio257813_cache.dat").exists());

        received.clear();
        // Merging again after the old file is gone sends no broadcast at all.
        cache.mergeAndDelete("Radio257813_cache.dat");
        services.settle();
        assertTrue(received.isEmpty());
    }
}
