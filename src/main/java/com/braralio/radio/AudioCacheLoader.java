/*
 * Loads a saved cache map in an IntentService worker. The FILENAME extra names both the file in
 * the app's files directory and the key under which the map is registered with AudioCacheService.
 * Listeners learn the outcome from a local broadcast whose action ends in the result.
 */
package com.braralio.radio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map from its file in the app's files, registers it under the file name
 * (AudioCacheService.putCacheMap), and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the file
 * name and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.braralio.radio.extra.FILENAME");
        // Stays ERROR when reading throws any other IOException, including a file whose JSON can't
        // be parsed.
        String result = "ERROR";
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.readFrom(getFileStreamPath(filename)));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.braralio.radio.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.braralio.radio.extra.FILENAME", filename);
        // Passed through unchanged, so the receiver of the result sees the same flag it started
        // the load with.
        broadcast.putExtra("com.braralio.radio.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.braralio.radio.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
