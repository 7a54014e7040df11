package com.braralio.radio;

/**
 * Shows the same dialog as TrackInfoLoadedCallback does for a null result: only title and
 * description are filled, from the item.
 */
final class TrackInfoFallbackRunnable
    implements
    Runnable
{
    TrackInfoFallbackRunnable(Radio257844 refManager, AudioItem refTrack)
    {
        this.radio = refManager;
        this.item = refTrack;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoState();
        this.radio.showTrackInfoViews();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }

    final AudioItem item;

    final Radio257844 radio;
}
