/*
 * Runnable that Radio257849 posts when a track-info lookup yields nothing. It clears the pending
 * task and item, fills the sheet from the bound item alone and opens dialog 2.
 */
package com.braralio.radio;

final class Radio257849TrackInfoFallback
implements Runnable {
    final Radio257849 radio;
    final AudioItem item;

    Radio257849TrackInfoFallback(Radio257849 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    /**
     * Used when no track info is available: same fields as a null result, with only title and
     * description from the item.
     */
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Reset so the sheet opens at the top for this item.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
