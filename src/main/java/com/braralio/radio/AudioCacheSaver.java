/*
 * Saves a registered cache map in an IntentService worker. The FILENAME extra both finds the map
 * through AudioCacheService.getCacheMap and names the file it is written to. The result goes out
 * as a local broadcast whose action ends in SAVED or ERROR. The service runs in the foreground
 * with the notification built here, which AudioCacheUpdater also uses.
 */
package com.braralio.radio;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a file name (AudioCacheService.putCacheMap) to that file
 * in the app's files, and broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a cache helper started as a foreground service. */
    static Notification savingNotification(Context context) {
        // Built on the audio_cache channel id; the saver and the updater post it under the same
        // notification id, so they share one notification.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going foreground in onCreate makes it happen before any intent is handled.
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.braralio.radio.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // A file name with no registered map ends in ERROR without the file being touched.
        if (cacheMap != null) {
            try {
                cacheMap.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.braralio.radio.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.braralio.radio.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
