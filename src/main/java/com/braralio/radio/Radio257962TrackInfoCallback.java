package com.braralio.radio;

final class Radio257962TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio257962 radio;
  final AudioItem item;

  Radio257962TrackInfoCallback(Radio257962 paramRadio257962, AudioItem paramAudioItem)
  {
    radio = paramRadio257962;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Title and description always come from the item. A null result still opens dialog 2, with
    // artist, album and year blank. The shoutcast field is always cleared.
    radio.removeDialog(3);
    radio.pendingTask = null;
    radio.pendingItem = null;
    radio.trackTitle = item.title;
    if (paramTrackInfo != null)
    {
      radio.trackArtist = paramTrackInfo.artist;
      radio.trackAlbum = paramTrackInfo.album;
      radio.trackYear = paramTrackInfo.year;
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
