/*
 * Declares the cache operations, each keyed by a track's URL, plus a listener told of state
 * changes. changeCache switches which saved map is current, and mergeAndDelete folds another saved
 * map into it and removes that file.
 */
package com.braralio.radio;

/**
 * The audio cache as the stations use it: per-track download state, downloads and deletions,
 * keyed by the track's URL.
 */
public interface CacheTask {
    interface StatusListener {
        /**
         * Receives the key of the track whose state changed, and its new state.
         */
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.CacheState status);

    void setDownloaded(String key, boolean downloaded);

    /** Merges the entries saved in another cache file into the current map, then deletes that file. */
    void mergeAndDelete(String filename);

    /** Makes the map saved in this file the current one. */
    void changeCache(String filename);

    boolean queueDownload(String key);

    void cancelDownload(String key);

    boolean deleteCache(String key);

    CacheItem getCacheItem(String key);

    boolean containsItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);
}
