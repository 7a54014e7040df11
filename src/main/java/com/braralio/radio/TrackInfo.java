/*
 * An immutable holder of three tag strings, filled by readTags, which substitutes an empty string
 * for any tag the source lacks.
 */
package com.braralio.radio;

/**
 * A track's tags: artist, album and year, empty where the file has none.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
