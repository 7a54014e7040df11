/*
 * Applies a TrackInfo lookup result to Radio257849's track-info fields for the bound item and
 * opens the info sheet. trackInfoTask and pendingItem are cleared first, so the fetch counts as
 * finished. A null result gives empty artist, album and year.
 */
package com.braralio.radio;

final class Radio257849TrackInfoCallback
implements TrackInfoCallback {
    final Radio257849 radio;
    final AudioItem item;

    Radio257849TrackInfoCallback(Radio257849 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    /**
     * Dialog 3 is removed first, and dialog 2 is shown only after every info field is filled.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Always emptied, so nothing from an earlier stream lookup remains on the sheet.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
