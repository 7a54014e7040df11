/*
 * Immutable values parsed from a stream server's status page. A shared EMPTY instance, all zeros
 * with an empty title, stands for a page that could not be read, so callers can recognise it by
 * identity with empty().
 */
package com.braralio.radio;

/**
 * What a Shoutcast v1 server's status page (/7.html) tells of its stream: whether it is up, its
 * listeners, its bitrate and the song playing.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /** Nonzero when the stream is up. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    /**
     * As parsed, the title is the rest of the body after the sixth comma, so it may itself contain
     * commas.
     */
    private final String songTitle;

    public ShoutcastInfo(int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one instance that stands for "no information". */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
