/*
 * Fills Radio257967's track-info fields for one item after the lookup completes, then opens dialog
 * 2. Dialog 3 is removed first and the pending task and item are cleared, then the item's title
 * and description are combined with the looked-up artist, album and year.
 */
package com.braralio.radio;

/**
 * Called once the track info has been obtained.
 */
final class Radio257967TrackInfoCallback implements TrackInfoCallback {
  private final Radio257967 radio;
  final AudioItem i;
  Radio257967TrackInfoCallback(Radio257967 radio, AudioItem item) {
    this.radio = radio;
    this.i = item;
  }
  @Override
  public final void onTrackInfo(TrackInfo info) {
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.trackInfoItem = null;
    radio.trackInfoTitle = i.title;
    // A null info leaves empty strings, so the artist, album and year fields never hold null.
    if (null != info) {
      radio.trackInfoArtist = info.artist;
      radio.trackInfoAlbum = info.album;
      radio.trackInfoYear = info.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    // Shoutcast text is always blanked here, whatever the lookup returned.
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = i.description;
    // All fields are set before showDialog, so it sees the new values.
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
