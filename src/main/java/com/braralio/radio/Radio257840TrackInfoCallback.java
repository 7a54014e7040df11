/*
 * Handles a loaded TrackInfo for Radio257840. It removes dialog 3, clears currentTask and
 * pendingTrack, fills the track-info fields, and shows dialog 2 with the scroll reset.
 * Radio257840TrackInfoFallback repeats these steps without a result.
 */
package com.braralio.radio;

final class Radio257840TrackInfoCallback implements TrackInfoCallback {

    final Radio257840 outer;
    final AudioItem item;

	Radio257840TrackInfoCallback(Radio257840 radio, AudioItem audioItem)
    {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.currentTask = null;
        outer.pendingTrack = null;
        // Title and description always come from the item, not from trackInfo.
        outer.trackInfoTitle = item.title;
        // A null trackInfo writes empty strings for artist, album and year, so no earlier values
        // remain.
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared here.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll offset starts at 0 for each newly shown item.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
