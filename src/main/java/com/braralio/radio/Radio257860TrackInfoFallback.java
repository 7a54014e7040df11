/*
 * Opens dialog 2 on Radio257860 for an AudioItem with no TrackInfo at hand, first closing dialog 3
 * and dropping currentTask.
 */
package com.braralio.radio;

/**
 * Same result as the null-trackinfo case in Radio257860TrackInfoCallback, but here the pending track is cleared
 * before the fields are filled.
 */
final class Radio257860TrackInfoFallback implements Runnable
{

    final Radio257860 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.currentTask = null;
        radio.pendingTrack = null;
        // Only title and description come from the item; artist, album, year and the Shoutcast
        // text are left empty.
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

    Radio257860TrackInfoFallback(Radio257860 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
