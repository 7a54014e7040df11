/*
 * A Runnable bound to one AudioItem that opens the track-info dialog without any lookup data. It
 * removes dialog 3, clears outer's pending task and item, fills the fields from the item alone and
 * then shows dialog 2.
 */
package com.braralio.radio;

final class Radio257842TrackInfoFallback implements Runnable {
    final com.braralio.radio.Radio257842 outer;
    final AudioItem item;

    Radio257842TrackInfoFallback(com.braralio.radio.Radio257842 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Like the track-info callback with no info: artist, album, year and Shoutcast are blank,
     * while title and description come from the item.
     */
    @Override public final void run() {
        outer.removeDialog(3);
        outer.pendingTrackTask = null; outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // Set before showDialog(2), in the same order the callback uses.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
