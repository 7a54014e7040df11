/*
 * Turns a finished TrackInfo lookup for one item into the outer activity's track-info state. It
 * removes dialog 3 and drops the pending task and item references, then copies the item's title
 * and description and the lookup's artist, album and year into outer before opening dialog 2.
 */
package com.braralio.radio;

final class Radio257842TrackInfoCallback implements com.braralio.radio.TrackInfoCallback {
final com.braralio.radio.Radio257842 outer;
final AudioItem item;

Radio257842TrackInfoCallback(com.braralio.radio.Radio257842 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
}

/**
 * Dialog 3 is removed before dialog 2 is shown. The fields are set before showDialog(2) so it
 * shows the new values.
 */
@Override public final void onTrackInfo(com.braralio.radio.TrackInfo trackInfo) {
    outer.removeDialog(3);
    // Both pending references are nulled on every call, whatever the lookup returned.
    outer.pendingTrackTask = null; outer.pendingTrackItem = null;
    outer.trackInfoTitle = item.title;
    // A null trackInfo leaves empty strings rather than null, and the title still comes from the
    // item.
    if (trackInfo == null) {
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
    } else {
        outer.trackInfoArtist = trackInfo.artist;
        outer.trackInfoAlbum = trackInfo.album;
        outer.trackInfoYear = trackInfo.year;
    }
    // Blanked on every call, so Shoutcast text left from an earlier stream lookup does not remain.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
}
}
