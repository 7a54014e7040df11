/*
 * Applies a finished track-info lookup to Radio257961 and opens dialog 2. The order is fixed: the
 * pending task and item are cleared, title and description come from the bound item, and artist,
 * album and year come from the result. The scroll offset is reset to 0 and showingTrackInfo is
 * raised, and only then is showDialog(2) called, so the dialog is built from this item's values.
 */
package com.braralio.radio;

final class Radio257961TrackInfoCallback
        implements TrackInfoCallback {
    Radio257961TrackInfoCallback(Radio257961 radio,
                   AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }


    final Radio257961 radio;
    final AudioItem item;


    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(
                3);
        // Clearing both pending references marks the lookup as finished before the dialog opens.
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle =
                item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year set to empty
        // strings.
        if (trackInfo != null) {
            radio.trackInfoArtist =
                    trackInfo.artist;
            radio.trackInfoAlbum =
                    trackInfo.album;
            radio.trackInfoYear =
                    trackInfo.year;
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
