/*
 * Fallback for Radio257957 that opens track-info dialog 2 for an AudioItem without any TrackInfo,
 * using only the item's own title and description. It clears trackInfoTask and pendingInfoItem,
 * blanks the other fields and resets trackInfoScrollY before setting showingTrackInfo.
 */
package com.braralio.radio;

final class Radio257957TrackInfoFallback implements Runnable {
    Radio257957TrackInfoFallback(Radio257957 radio, AudioItem item) {
        outer = radio;
        audioItem = item;
    }

    @Override
    public final void run() {
    	// Shows the same dialog as the track info callback, but only the title and description are
    	// filled in.
    	outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingInfoItem = null;
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Radio257957 outer;
    final AudioItem audioItem;
}
