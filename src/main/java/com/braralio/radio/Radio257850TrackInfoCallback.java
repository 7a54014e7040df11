/*
 * Handles a TrackInfo lookup result for Radio257850. It closes dialog 3 and clears pendingTask,
 * fills the track-info fields from the item and the result, then clears trackInfoItem and shows
 * dialog 2.
 */
package com.braralio.radio;

final class Radio257850TrackInfoCallback implements TrackInfoCallback {
    final Radio257850 radio;
    final AudioItem item;

    Radio257850TrackInfoCallback(Radio257850 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown with the new values.
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.trackInfoTitle = item.title;
        // Without info, artist, album and year are blank. Title and description always come from
        // the item.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always emptied, so no stream status from an earlier lookup is shown with this item.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // The pending item is cleared once the new values are set: the fetch is over.
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }

}
