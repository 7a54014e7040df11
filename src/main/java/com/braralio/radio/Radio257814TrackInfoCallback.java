/*
 * Finishes a track-info lookup for one item on the activity. Clearing pendingTrackInfoTask and
 * pendingTrackInfoItem first marks the lookup as done; title and description then come from the
 * item, and artist, album and year from the result.
 */
package com.braralio.radio;

/**
 * Fills the track-info fields for one item, then removes dialog 3 and shows dialog 2.
 */
final class Radio257814TrackInfoCallback implements TrackInfoCallback {
  final Radio257814 radio;
  final AudioItem item;

  Radio257814TrackInfoCallback(Radio257814 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.radio.removeDialog(3);
    this.radio.pendingTrackInfoTask = null;
    this.radio.pendingTrackInfoItem = null;
    this.radio.trackInfoTitle = this.item.title;
    // Without info, artist, album and year become empty strings, so values from a previously shown
    // item are not kept.
    if (info != null)
    {
      this.radio.trackInfoArtist = info.artist;
      this.radio.trackInfoAlbum = info.album;
      this.radio.trackInfoYear = info.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // The Shoutcast text is emptied because this path has no stream metadata, and an earlier
    // stream's details must not remain.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    // The description starts scrolled to the top for the new track.
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
