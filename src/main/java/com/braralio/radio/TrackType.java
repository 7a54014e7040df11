/*
 * Parses track type names from station arrays. Matching is case-insensitive, and null or an
 * unknown name falls back to FILE, so only LIVE and PLAYLIST are treated as streams.
 */
package com.braralio.radio;

/**
 * The kind of a track, named in the stations' `_track_types` arrays: a live stream, a remote
 * playlist file that expands into its entries, or an audio file.
 */
public enum TrackType {
    LIVE, PLAYLIST, FILE;

    /** The type that a `_track_types` entry names ("live", "playlist", "file"); FILE otherwise. */
    public static TrackType fromName(String name) {
        for (TrackType type : values()) {
            if (type.name().equalsIgnoreCase(name)) return type;
        }
        return FILE;
    }

    /** Played as a stream rather than as a file that can be downloaded. */
    public boolean isStream() {
        return this != FILE;
    }

    public boolean isLiveStream() {
        return this == LIVE;
    }
}
