/*
 * A Runnable bound to one AudioItem that opens Radio257847's dialog 2 without lookup data. It
 * removes dialog 3 and nulls radio.trackInfoTaskRef and radio.trackInfoItem. It then fills title
 * and description from the item before setting showingTrackInfo and calling showDialog(2).
 */
package com.braralio.radio;

/**
 * Unlike the tags listener, this always blanks artist, album, year and shoutcast.
 */
final class Radio257847TrackInfoFallback
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTaskRef = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio257847 radio;
    final AudioItem item;

    Radio257847TrackInfoFallback(Radio257847 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
