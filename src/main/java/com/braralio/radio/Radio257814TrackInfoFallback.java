/*
 * Completes a track-info request without details. The activity's pending task and item are cleared
 * so nothing treats the lookup as running, and the fields are filled from the item alone.
 */
package com.braralio.radio;

/**
 * Runs when no track info exists: it clears artist, album and year like the null-info callback.
 */
final class Radio257814TrackInfoFallback implements Runnable {
  final Radio257814 radio;
  final AudioItem item;

  Radio257814TrackInfoFallback(Radio257814 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.pendingTrackInfoTask = null;
    this.radio.pendingTrackInfoItem = null;
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    // The Shoutcast text is cleared too, so no stream details from an earlier dialog remain.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    // The description opens scrolled to the top.
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
