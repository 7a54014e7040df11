/*
 * Finishes a track-info lookup for one item: it releases the activity's infoTask and
 * pendingInfoItem so no lookup appears in progress, copies the item's title and description plus
 * any artist, album and year, and opens dialog 2.
 */
package com.braralio.radio;

final class Radio257833TrackInfoCallback implements TrackInfoCallback
{
  final Radio257833 radio;
  final AudioItem item;

  Radio257833TrackInfoCallback(Radio257833 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Closes dialog 3 and fills the fields dialog 2 shows. Empty strings stand in when trackInfo
    // is null, so values from an earlier track never remain.
    this.radio.removeDialog(3);
    this.radio.infoTask = null;
    this.radio.pendingInfoItem = null;
    this.radio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // The Shoutcast text is always cleared on this path.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    // scrollY resets so the new description starts at the top.
    this.radio.scrollY = 0;
    // Set before showDialog(2) opens the dialog.
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
