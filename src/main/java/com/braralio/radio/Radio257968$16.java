package com.braralio.radio;

final class Radio257968$16 implements TrackInfoCallback {
    /* synthetic */ final Radio257968 val$radio;
    /* synthetic */ final AudioItem val$trackItem;

    Radio257968$16(Radio257968 radio257968, AudioItem audioItem) {
        this.val$radio = radio257968;
        this.val$trackItem = audioItem;
    }

    /**
     * Closes dialog 3 before showing dialog 2. A null trackInfo blanks artist, album and year so
     * values from a previous track are not shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.val$radio.removeDialog(3);
        this.val$radio.pendingTask = null;
        this.val$radio.pendingItem = null;
        this.val$radio.trackInfoTitle = this.val$trackItem.title;
        if (trackInfo != null) {
            this.val$radio.trackInfoArtist = trackInfo.artist;
            this.val$radio.trackInfoAlbum = trackInfo.album;
            this.val$radio.trackInfoYear = trackInfo.year;
        } else {
            this.val$radio.trackInfoArtist = "";
            this.val$radio.trackInfoAlbum = "";
            this.val$radio.trackInfoYear = "";
        }
        this.val$radio.trackInfoShoutcast = "";
        this.val$radio.trackInfoDescription = this.val$trackItem.description;
        this.val$radio.trackInfoScrollY = 0;
        this.val$radio.showingTrackInfo = true;
        this.val$radio.showDialog(2);
    }
}
