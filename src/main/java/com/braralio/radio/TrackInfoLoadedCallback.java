/*
 * Callback that, on receiving track info, clears the owner's pending task and item, fills its
 * track-info fields and swaps dialog 3 for dialog 2.
 */
package com.braralio.radio;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
  private final Radio257832 owner;
  private final AudioItem playingItem;
  
  TrackInfoLoadedCallback(Radio257832 owner, AudioItem playingItem) {
    this.owner = owner;
    this.playingItem = playingItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.trackInfoItem = null;
    owner.trackInfoTitle = playingItem.title;
    // A null result leaves artist, album and year as empty strings rather than null, so the dialog
    // still shows the playing item's title and description.
    if(trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = playingItem.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
