/*
 * Base for the app's AsyncTasks that fetch track details, with static helpers that subclasses
 * share. readTags reads three tags and always releases the retriever, even when a read throws.
 * release swallows any exception from releasing, so cleanup never replaces the result.
 */
package com.braralio.radio;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A task that fetches what the track-info dialog shows of a track. The file tasks read its tags
 * with MediaMetadataRetriever and hand them to a TrackInfoCallback on the main thread.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /** The tags of the retriever's data source, or null when they can't be read; it is released. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        try {
            return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata gives null for an absent tag. It is turned into an empty string so that
        // TrackInfo's fields are never null.
        String value = retriever.extractMetadata(key);
        return value == null ? "" : value;
    }
}
