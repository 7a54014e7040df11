package com.braralio.radio;

/**
 * Called when the track info for an AudioItem has been loaded.
 */
final class TrackInfoLoadedHandler implements TrackInfoCallback {
    final Radio257956 radio;
    final AudioItem item;

    TrackInfoLoadedHandler(Radio257956 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed and the old fields are cleared first, so no values from a previous
        // track remain.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;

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
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // A fresh dialog opens at the top; showDialog fills its views from the fields.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
