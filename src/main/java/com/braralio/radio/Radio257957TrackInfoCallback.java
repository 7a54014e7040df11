/*
 * Fills Radio257957's track-info fields from a TrackInfo lookup for one AudioItem, then opens
 * dialog 2. It first removes dialog 3 and clears trackInfoTask and pendingInfoItem, so no lookup
 * stays pending. The title and description come from the item, and the artist, album and year come
 * from the result.
 */
package com.braralio.radio;

final class Radio257957TrackInfoCallback implements TrackInfoCallback {
    Radio257957TrackInfoCallback(Radio257957 radio, AudioItem item) {
        outer = radio;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	outer.removeDialog(3);
    	outer.trackInfoTask = null;
        outer.pendingInfoItem = null;
    	outer.trackInfoTitle = audioItem.title;
        // A null trackInfo still shows the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
        	outer.trackInfoArtist = trackInfo.artist;
        	outer.trackInfoAlbum = trackInfo.album;
        	outer.trackInfoYear = trackInfo.year;
        } else {
        	outer.trackInfoArtist = "";
        	outer.trackInfoAlbum = "";
        	outer.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for this item type.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        // Each newly shown item starts with trackInfoScrollY at 0 rather than keeping the previous
        // value.
        outer.trackInfoScrollY = 0;
        // The flag is set before showDialog is called.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Radio257957 outer;
    final AudioItem audioItem;
}
