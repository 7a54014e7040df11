/*
 * Reads a track's tags from an asset file descriptor. The retriever is pointed at the descriptor's
 * byte range, the inherited readTags builds the TrackInfo, and onPostExecute passes it to the
 * callback, or passes null when the source can't be set.
 */
package com.braralio.radio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track in the app's assets.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset descriptor may cover only part of a
            // larger file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
        } catch (RuntimeException e) {
            e.printStackTrace();
            release(retriever);
            return null;
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
