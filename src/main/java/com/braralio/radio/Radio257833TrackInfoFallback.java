/*
 * Completes a track-info request without details by releasing infoTask and pendingInfoItem, then
 * filling the dialog fields from the item alone.
 */
package com.braralio.radio;

final class Radio257833TrackInfoFallback implements Runnable
{
  final Radio257833 radio;
  final AudioItem item;

  Radio257833TrackInfoFallback(Radio257833 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Fallback when no details arrive. It shows only the item's title and description and blanks
    // every other field, so earlier values do not remain.
    this.radio.removeDialog(3);
    // Released first so the activity no longer treats a lookup as running.
    this.radio.infoTask = null;
    this.radio.pendingInfoItem = null;
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    // scrollY resets so the description opens at its top.
    this.radio.scrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
