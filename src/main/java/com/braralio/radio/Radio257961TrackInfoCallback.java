package com.braralio.radio;

final class Radio257961TrackInfoCallback
        implements TrackInfoCallback {
    Radio257961TrackInfoCallback(Radio257961 radio257961,
                   AudioItem audioItem) {
        this.radio = radio257961;
        this.item = audioItem;
    }


    final Radio257961 radio;
    final AudioItem item;


    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(
                3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle =
                item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year set to empty
        // strings.
        if (trackinfo != null) {
            radio.trackInfoArtist =
                    trackinfo.artist;
            radio.trackInfoAlbum =
                    trackinfo.album;
            radio.trackInfoYear =
                    trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is always empty on this path, whatever the lookup returned.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription =
                item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo =
                true;
        radio.showDialog(2);
    }
}
