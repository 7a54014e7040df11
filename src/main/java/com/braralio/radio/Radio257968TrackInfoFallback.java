/*
 * Runnable that shows Radio257968's track-info dialog for an item when no track info exists. It
 * runs the same sequence as Radio257968TrackInfoCallback given a null result: close dialog 3,
 * clear pendingTask and pendingItem, set every field, then open dialog 2.
 */
package com.braralio.radio;

final class Radio257968TrackInfoFallback implements Runnable {
    final Radio257968 radio;
    final AudioItem trackItem;

    Radio257968TrackInfoFallback(Radio257968 radio, AudioItem audioItem) {
        this.radio = radio;
        this.trackItem = audioItem;
    }

    /**
     * Same display with no track info: only the item's title and description are filled in, and
     * the other fields are cleared.
     */
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null;
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.trackItem.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.trackItem.description;
        // Scroll position restarts at 0 for each newly shown item.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
