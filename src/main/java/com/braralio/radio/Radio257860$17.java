package com.braralio.radio;

/**
 * Same result as the null-trackinfo case in Radio257860$16, but here access$5400 runs before the
 * fields are filled.
 */
final class Radio257860$17 implements Runnable
{

    final Radio257860 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio257860.access$5200(radio);
        Radio257860.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio257860.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio257860$17(Radio257860 radio257860, AudioItem audioitem)
    {
        radio = radio257860;
        item = audioitem;
    }
}
