/*
 * The constructor sets up the host in order: it starts the stream server, and makes every
 * MediaPlayer data source report a 30-second track. It also mounts external storage, installs the
 * MediaStore host, and puts a null map for the shared cache file before any service is created. It
 * then creates the audio and cache services and registers their binders for the intents the app
 * binds with. Tests call settle() to let queued work run, and stop() destroys the services before
 * stopping the server.
 */
package com.braralio.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;

import com.braralio.radio.stubs.StreamServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;

/**
 * The host's part of running the app under Robolectric: the stations' stream server, the media
 * that MediaPlayer finds at any data source, mounted storage, and the app's services run and
 * bound as Android would.
 */
class AppHost {
    static final int TRACK_MILLIS = 30000;

    final Application app = RuntimeEnvironment.getApplication();
    final StartedServices services = new StartedServices(app);
    final StreamServer server;
    final AudioService audio;
    final AudioCacheService cache;

    AppHost() throws IOException {
        server = StreamServer.start(StreamServer.DEFAULT_PORT);
        // Every source gets the same media, whatever its URL, so any track ends after TRACK_MILLIS
        // of simulated time; 100 is the preparation delay in milliseconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 100));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreHost.install();
        // Done before the services are created, so they start without a map for the shared cache
        // file.
        AudioCacheService.putCacheMap(CacheSettings.CACHE_FILE, null);
        audio = services.create(AudioService.class);
        cache = services.create(AudioCacheService.class);
        // The intents the stations bind with: the audio service's START and PLAY, the cache's own.
        // START and the cache's intent only ever bind.
        services.bindOnly.add(bind(new Intent("com.braralio.radio.audio.action.START", null, app, AudioService.class), audio));
        bind(new Intent("com.braralio.radio.audio.action.PLAY", null, app, AudioService.class), audio);
        services.bindOnly.add(bind(new Intent(app, AudioCacheService.class), cache));
    }

    private Intent bind(Intent intent, Service service) {
        // Robolectric returns this binder when bindService is called with an equal intent. onBind
        // runs once here, up front.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return intent;
    }

    /** Runs what the app started and lets every thread finish its work. */
    void settle() {
        services.settle();
    }

    void stop() {
        services.destroyAll();
        server.stop();
    }
}
