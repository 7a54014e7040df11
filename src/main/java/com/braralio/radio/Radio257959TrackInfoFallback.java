/*
 * Runnable for the Radio257959 activity that opens the track-info dialog without lookup data. It
 * removes dialog 3 and clears trackInfoTask and trackInfoItem so the request counts as done, then
 * resets the scroll and sets showingTrackInfo before showDialog(2) reads them.
 */
package com.braralio.radio;

/**
 * Same result as the callback with no lookup data: only title and description are filled, and the
 * other fields are cleared.
 */
final class Radio257959TrackInfoFallback implements Runnable
{
  final Radio257959 radio;
  final AudioItem item;

  Radio257959TrackInfoFallback(Radio257959 radio, AudioItem audioItem)
  {
    this.radio = radio;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.trackInfoTask = null;
    this.radio.trackInfoItem = null;
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
