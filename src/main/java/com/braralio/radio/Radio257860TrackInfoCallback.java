/*
 * Handles the TrackInfo answer for one AudioItem on Radio257860. It drops currentTask and
 * pendingTrack, fills the trackInfo fields from the item and, when present, the result, and shows
 * dialog 2 only after every field is set.
 */
package com.braralio.radio;

final class Radio257860TrackInfoCallback
    implements TrackInfoCallback
{
    final Radio257860 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Removes dialog 3, fills the track-info fields, then shows dialog 2.
        radio.removeDialog(3);
        radio.currentTask = null;
        if (info != null)
        {
            // Title and description always come from item, never from info; when info is
            // null the other fields are blanked.
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else
        {
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Cleared in both branches.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Each shown track starts with its scroll offset at 0.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // pendingTrack is cleared only after all fields are written, unlike the fallback runnable,
        // which clears it before.
        radio.pendingTrack = null;
        radio.showDialog(2);
    }

    Radio257860TrackInfoCallback(Radio257860 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
