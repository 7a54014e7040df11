package com.braralio.radio;

/**
 * Runnable that opens Radio257962's dialog 2 for one AudioItem without any lookup data. It first
 * removes dialog 3 and clears pendingTask and pendingItem.
 */
final class Radio257962TrackInfoFallback
  implements Runnable
{
  final Radio257962 radio;
  final AudioItem item;

  Radio257962TrackInfoFallback(Radio257962 activity, AudioItem audioItem)
  {
    radio = activity;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    // Fallback that shows dialog 2 with item title and description only.
    radio.removeDialog(3);
    radio.pendingTask = null;
    radio.pendingItem = null;
    radio.trackTitle = item.title;
    // Blanking these keeps a previous track's artist, album, year and shoutcast text out of the
    // dialog.
    radio.trackArtist = "";
    radio.trackAlbum = "";
    radio.trackYear = "";
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
