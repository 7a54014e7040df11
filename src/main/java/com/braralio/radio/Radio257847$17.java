package com.braralio.radio;

/**
 * Unlike the tags listener, this prepares the dialog before setting fields, and always blanks
 * artist, album, year and shoutcast.
 */
final class Radio257847$17
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio257847.resetTrackInfo(radio);
        Radio257847.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio257847.refreshTrackInfoFields(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio257847 radio;
    final AudioItem item;

    Radio257847$17(Radio257847 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
