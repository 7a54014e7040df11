package com.braralio.radio;

final class Radio257840$16 implements TrackInfoCallback {

    final Radio257840 outer;
    final AudioItem item;

	Radio257840$16(Radio257840 radio, AudioItem audioitem)
    {
        outer = radio;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        Radio257840.access$5200(outer);
        // Title and description always come from the item, not from trackInfo.
        outer.trackInfoTitle = item.title;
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
        Radio257840.access$5000(outer);
        outer.showingTrackInfo = true;
        Radio257840.access$5400(outer);
        outer.showDialog(2);
    }

}
