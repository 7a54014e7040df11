/*
 * Records one finished download in an IntentService worker. It uses the map registered with
 * AudioCacheService under AUDIO_CACHE_FILENAME if there is one, otherwise reads the file,
 * otherwise starts an empty map. It then sets the key's file name, downloaded flag and DOWNLOADED
 * state, and writes the whole map back. The result broadcast carries all the original extras.
 */
package com.braralio.radio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download in the cache map of the file it was started for
 * (AUDIO_CACHE_FILENAME, KEY, PATH), when that file is no longer the current one, and saves that
 * map. Broadcasts SAVED or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (!"com.braralio.radio.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.braralio.radio.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.braralio.radio.extra.KEY");
        String path = intent.getStringExtra("com.braralio.radio.extra.PATH");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.readFrom(file);
                } catch (FileNotFoundException e) {
                    // A missing file means there are no entries yet, so the download starts a new
                    // map; a file that exists but can't be parsed still ends in ERROR.
                    cacheMap = new AudioCacheMap(null);
                }
            }
            // Only the last path segment is stored, so /dir/ab12_song.mp3 becomes ab12_song.mp3;
            // getPath later joins it with the cache directory.
            cacheMap.setFilename(key, new File(path).getName());
            cacheMap.setDownloaded(key, true);
            // When the map is a registered one, this also notifies its status listener.
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cacheMap.writeTo(file);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.braralio.radio.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
