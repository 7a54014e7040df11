/*
 * Receives a finished track-info lookup for the Radio257958 activity and turns it into the
 * track-info dialog. It removes progress dialog 3, copies artist, album and year from the result
 * into the activity's trackInfo fields, clears the Shoutcast text and scroll position, and opens
 * dialog 2, whose preparation reads those fields.
 */
package com.braralio.radio;

final class Radio257958TrackInfoCallback implements TrackInfoCallback {
    final Radio257958 activity;
    final AudioItem item;

    Radio257958TrackInfoCallback(final Radio257958 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the fetched details.
        this.activity.removeDialog(3);
        // Clearing infoTask and pendingTrackInfo marks the request finished, so nothing is left to
        // cancel or to save as still pending.
        this.activity.infoTask = null;
        this.activity.pendingTrackInfo = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result blanks the metadata fields so values from a previous track are not shown.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Title and description always come from the item, whatever the lookup returned.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // Set before showDialog so code running while dialog 2 is built sees it as true.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
