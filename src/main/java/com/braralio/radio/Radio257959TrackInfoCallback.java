/*
 * Runs when a track-info lookup for the Radio257959 activity finishes. Progress dialog 3 is
 * removed and trackInfoTask and trackInfoItem are cleared first, so the request no longer counts
 * as pending; the lookup then supplies only artist, album and year, the Shoutcast text is blanked,
 * and showingTrackInfo and a zero scroll position are set before showDialog(2) reads them.
 */
package com.braralio.radio;

/**
 * Fills the track info fields and shows dialog 2. Title and description always come from the item,
 * not from the lookup.
 */
final class Radio257959TrackInfoCallback implements TrackInfoCallback
{
  final Radio257959 radio;
  final AudioItem item;

  Radio257959TrackInfoCallback(Radio257959 radio, AudioItem audioItem)
  {
    this.radio = radio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.trackInfoTask = null;
    this.radio.trackInfoItem = null;
    this.radio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      // Clears these fields when there is no result, so values from a previous track are not
      // shown.
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
