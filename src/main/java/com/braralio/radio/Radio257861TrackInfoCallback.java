/*
 * Finishes a track-info lookup on Radio257861. After dialog 3 is removed, trackInfoLoader and
 * gettingTrackInfoItem are dropped, the trackInfo fields take the item's title and description
 * plus the result's artist, album and year, and dialog 2 is shown.
 */
package com.braralio.radio;

final class Radio257861TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Radio257861 radio;

    Radio257861TrackInfoCallback(Radio257861 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.trackInfoLoader = null;
        radio.trackInfoTitle = item.title;
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for this item.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // The pending item is cleared only after all the fields above are filled.
        radio.gettingTrackInfoItem = null;
        radio.showDialog(2);
    }
}
