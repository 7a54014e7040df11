/*
 * Completes a track-info lookup for one item on Radio257968 by loading the looked-up data into the
 * activity's trackInfo fields and opening dialog 2. Every field is written before showDialog(2) is
 * called, so the new values are already in place when the dialog is requested.
 */
package com.braralio.radio;

final class Radio257968TrackInfoCallback implements TrackInfoCallback {
    final Radio257968 radio;
    final AudioItem trackItem;

    Radio257968TrackInfoCallback(Radio257968 radio, AudioItem audioItem) {
        this.radio = radio;
        this.trackItem = audioItem;
    }

    /**
     * Closes dialog 3 before showing dialog 2. A null trackInfo blanks artist, album and year so
     * values from a previous track are not shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        // Nulling pendingTask and pendingItem drops the activity's references to the finished
        // request.
        this.radio.pendingTask = null;
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.trackItem.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Shoutcast text is blanked on both paths.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.trackItem.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
