package com.braralio.radio;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the audio cache keeps its files, and whether that storage can be used now.
 */
public final class CacheSettings {
    private static File directory;

    private CacheSettings() {
    }

    /** Sets the cache directory: "audio_cache" in the app's own folder on external storage. */
    static void init(Context context) {
        File base = context.getExternalFilesDir(null);
        directory = base == null ? null : new File(base, "audio_cache");
    }

    static File getDirectory() {
        return directory;
    }

    /** True when the cache directory is known and its storage is mounted. */
    public static boolean isAvailable() {
        return directory != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
