/*
 * Keeps the cache directory as static state that init sets from a context, so getDirectory returns
 * null and isAvailable false until init has run. Caching is always enabled and automatic downloads
 * are always off. The cache file name is shared by the stations and the list rows.
 */
package com.braralio.radio;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The audio cache's settings: where it keeps its files, whether that storage can be used now, and
 * whether tracks are cached.
 */
public final class CacheSettings {
    /** The cache file that the stations make current in AudioCacheService. */
    static final String CACHE_FILE = "audio_cache.dat";

    private static File directory;

    private CacheSettings() {
    }

    /** Sets the cache directory: "audio_cache" in the app's own folder on external storage. */
    static void init(Context context) {
        File base = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, and the directory
        // then stays null, which isAvailable reports as false.
        directory = base == null ? null : new File(base, "audio_cache");
    }

    static File getDirectory() {
        return directory;
    }

    /** Tracks can be downloaded into the cache. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Tracks are not downloaded unless the listener asks. */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }

    /** True when the cache directory is known and its storage is mounted. */
    public static boolean isAvailable() {
        return directory != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
