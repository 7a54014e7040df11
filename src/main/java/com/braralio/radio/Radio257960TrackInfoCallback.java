/*
 * Takes the result of a track-info lookup for one AudioItem, copies it into the owner's display
 * fields and shows dialog 2 scrolled to the top. It first dismisses dialog 3 and clears the
 * pending task and item. Title and description always come from the item, and the shoutcast field
 * is always cleared.
 */
package com.braralio.radio;

final class Radio257960TrackInfoCallback implements TrackInfoCallback {
    final Radio257960 owner;
    final AudioItem item;

    Radio257960TrackInfoCallback(Radio257960 radio, AudioItem item) {
        this.owner = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);

        owner.pendingTrackInfoTask = null;
        owner.pendingTrackInfoItem = null;

        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist =
            owner.trackInfoAlbum =
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }

}
