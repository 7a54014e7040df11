/*
 * Finishes a track-info lookup on Radio257962. It drops progress dialog 3, clears pendingTask and
 * pendingItem, and copies the item's and the result's values into the track fields. It then resets
 * trackInfoScrollY and sets showingTrackInfo before opening dialog 2.
 */
package com.braralio.radio;

final class Radio257962TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio257962 radio;
  final AudioItem item;

  Radio257962TrackInfoCallback(Radio257962 activity, AudioItem audioItem)
  {
    radio = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Title and description always come from the item. A null result still opens dialog 2, with
    // artist, album and year blank. The shoutcast field is always cleared.
    radio.removeDialog(3);
    // Cleared first, so the lookup no longer counts as pending while the dialog shows.
    radio.pendingTask = null;
    radio.pendingItem = null;
    radio.trackTitle = item.title;
    if (trackInfo != null)
    {
      radio.trackArtist = trackInfo.artist;
      radio.trackAlbum = trackInfo.album;
      radio.trackYear = trackInfo.year;
    }
    else
    {
      radio.trackArtist = "";
      radio.trackAlbum = "";
      radio.trackYear = "";
    }
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
