/*
 * Runnable that closes dialog 3 on Radio257861, drops its trackInfoLoader reference and opens the
 * track info dialog (id 2) for one item, using only the item's title and description.
 */
package com.braralio.radio;

final class Radio257861TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Radio257861 radio;

    Radio257861TrackInfoFallback(Radio257861 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoLoader = null;
        // Unlike the TrackInfoCallback path, the pending item is cleared before the fields are
        // filled. The fields are then cleared except for the title and description.
        radio.gettingTrackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The dialog always opens scrolled to the top, not at an earlier track's position.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
