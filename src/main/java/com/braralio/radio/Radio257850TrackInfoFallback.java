/*
 * Runnable that opens Radio257850's dialog 2 from the bound item's title and description alone,
 * after closing dialog 3 and clearing the pending task and item.
 */
package com.braralio.radio;

final class Radio257850TrackInfoFallback implements Runnable {
    final Radio257850 radio;
    final AudioItem item;

    Radio257850TrackInfoFallback(Radio257850 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.pendingTask = null;
        // The pending task and item are cleared before title and description are set from the
        // item.
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // Only the item's own title and description are shown here.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Reset so the sheet opens at the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
