/*
 * Holds one track's cache state as plain public fields that callers set directly; empty() gives
 * the default entry used when no cache map can be read.
 */
package com.braralio.radio;

/**
 * The cache entry of one track: its file in the cache directory and its download and play state.
 */
public class CacheItem {
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /** The file's name in the cache directory, empty until a download is started. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /**
     * Kept apart from state, so a track can be on disk while its state is PLAYING or PAUSED.
     */
    public boolean downloaded;
    public int progress;

    /** A fresh entry that holds nothing. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
