/*
 * Applies the TrackInfo lookup for one item to Radio257847. It removes dialog 3, nulls
 * radio.trackInfoTaskRef and radio.trackInfoItem, copies the item's title and description and the
 * lookup's artist, album and year, blanks the Shoutcast text and opens dialog 2.
 */
package com.braralio.radio;

/**
 * Null tags blank artist, album and year so values from an earlier track do not remain. Fields are
 * refreshed before dialog 2 is shown.
 */
final class Radio257847TrackInfoCallback implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo tags)
    {
        radio.removeDialog(3);
        radio.trackInfoTaskRef = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        if (tags != null)
        {
            radio.trackInfoArtist = tags.artist;
            radio.trackInfoAlbum = tags.album;
            radio.trackInfoYear = tags.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll offset restarts at 0 for every new result.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio257847 radio;
    final AudioItem item;

    Radio257847TrackInfoCallback(Radio257847 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
