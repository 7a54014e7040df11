/*
 * Shows dialog 2 for one Radio257840 item when no metadata is available. It clears currentTask and
 * pendingTrack and takes title and description from the item, leaving every other field empty.
 */
package com.braralio.radio;

final class Radio257840TrackInfoFallback
    implements Runnable
{

    final Radio257840 outer;
    final AudioItem item;

	Radio257840TrackInfoFallback(Radio257840 radio, AudioItem audioItem)
    {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.currentTask = null;
        outer.pendingTrack = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // All fields, including the scroll offset, are written before showingTrackInfo is set and
        // dialog 2 is requested.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
