/*
 * Runnable that opens Radio257965's track info dialog 2 for an AudioItem that has no lookup data.
 * It closes dialog 3 first, then clears pendingTask and pendingTrackItem so the lookup is no
 * longer pending.
 */
package com.braralio.radio;

final class Radio257965TrackInfoFallback
    implements
    Runnable
{
    final Radio257965 radio;
    final AudioItem item;

    /**
     * Fallback that shows dialog 2 with only the item's title and description. Artist, album, year
     * and shoutcast are blanked.
     */
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // An offset of 0, so the dialog does not reuse the scroll position of an earlier one.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio257965TrackInfoFallback(
        Radio257965 radio,
        AudioItem item)
    {
        super();
        this.radio = radio;
        this.item = item;
    }
}
