/*
 * Completes a track-info lookup for Radio257965. It removes progress dialog 3, clears pendingTask
 * and pendingTrackItem, and fills the trackInfo fields from the bound item and the result. It then
 * resets the scroll offset and sets showingTrackInfo before calling showDialog(2).
 */
package com.braralio.radio;

final class Radio257965TrackInfoCallback implements
    TrackInfoCallback
{
    /**
     * A null trackInfo clears artist, album and year, so values from a previously shown track are
     * not displayed.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        // Both pending references are cleared before the fields are filled, which ends the lookup.
        radio.pendingTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast text is always emptied here, even when a result arrived.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // The fields are filled before dialog 2 is shown, so the dialog shows this item.
        radio.showDialog(2);
    }

    final Radio257965 radio;
    final AudioItem item;

    Radio257965TrackInfoCallback(Radio257965 radio, AudioItem item)
    {
        super();
        this.radio = radio;
        this.item = item;
    }
}
