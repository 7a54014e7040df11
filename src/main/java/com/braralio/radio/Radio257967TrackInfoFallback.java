/*
 * Runnable that opens Radio257967's track-info dialog 2 from the item alone, clearing the pending
 * task and item first. Its steps match Radio257967TrackInfoCallback given a null result, so both
 * set the same fields in the same order.
 */
package com.braralio.radio;

/**
 * Shows the track info with only the item's own title and description.
 */
final class Radio257967TrackInfoFallback implements Runnable {
  private final Radio257967 radio;
  final AudioItem i;
  Radio257967TrackInfoFallback(Radio257967 radio, AudioItem item) {
    this.radio = radio;
    this.i = item;
  }
  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.trackInfoItem = null;
    // Only the item's own title and description are used; the other fields are cleared to empty
    // strings.
    radio.trackInfoTitle = i.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = i.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
