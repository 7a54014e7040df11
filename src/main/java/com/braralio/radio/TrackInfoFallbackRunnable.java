package com.braralio.radio;

/**
 * Shows the same dialog as Radio257844TrackInfoLoadedCallback does for a null result: only title and
 * description are filled, from the item.
 */
final class TrackInfoFallbackRunnable
    implements
    Runnable
{
    TrackInfoFallbackRunnable(Radio257844 radio, AudioItem track)
    {
        this.radio = radio;
        this.item = track;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }

    final AudioItem item;

    final Radio257844 radio;
}
