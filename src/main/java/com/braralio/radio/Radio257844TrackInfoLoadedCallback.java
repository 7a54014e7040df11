/*
 * Receives the result of a track-info lookup for one item on behalf of Radio257844. It first
 * removes dialog 3 and nulls radio.trackInfoTask and radio.trackInfoItem. Then it writes title,
 * artist, album, year, Shoutcast text, description and scroll offset, and only after that sets
 * showingTrackInfo and calls showDialog(2).
 */
package com.braralio.radio;

/**
 * Fills radio's track-info fields from the result, then replaces dialog 3 with dialog 2.
 */
final class Radio257844TrackInfoLoadedCallback
    implements
    TrackInfoCallback
{
    /**
     * Both references are final and held for the callback's whole lifetime; item supplies the
     * title and description on every call, whatever the lookup returns.
     */
    Radio257844TrackInfoLoadedCallback(Radio257844 activity, AudioItem track)
    {
        this.radio = activity;
        this.item = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings. Title and description
        // always come from the item.
        if (info != null)
        {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        }
        else
        {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Blanked on both branches, so no stream text from an earlier lookup survives.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // A fresh dialog opens at the top; showDialog fills its views from the fields.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }

    private final AudioItem item;

    private final Radio257844 radio;
}
