package com.braralio.radio;

final class Radio257849$16
implements TrackInfoCallback {
    final Radio257849 radio;
    final AudioItem item;

    Radio257849$16(Radio257849 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    /**
     * Dialog 3 is removed first, and dialog 2 is shown only after every info field is filled.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio257849.access$5200(this.radio);
        this.radio.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.infoArtist = trackInfo.artist;
            this.radio.infoAlbum = trackInfo.album;
            this.radio.infoYear = trackInfo.year;
        } else {
            this.radio.infoArtist = "";
            this.radio.infoAlbum = "";
            this.radio.infoYear = "";
        }
        this.radio.infoComment = "";
        this.radio.infoDescription = this.item.description;
        Radio257849.access$5000(this.radio);
        this.radio.trackInfoReady = true;
        Radio257849.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
