package com.braralio.radio;

/**
 * Receives the tags that AssetInfoTask or RemoteInfoTask read from a track, or null when they
 * could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
