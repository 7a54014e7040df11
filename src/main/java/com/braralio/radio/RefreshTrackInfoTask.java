/*
 * Runnable that clears the owner's pending track-info task and item, fills the info fields from
 * the item's own title and description with artist, album, year and Shoutcast blank, and swaps
 * dialog 3 for dialog 2.
 */
package com.braralio.radio;

final class RefreshTrackInfoTask implements Runnable {
  private final Radio257832 owner;
  private final AudioItem item;
  
  RefreshTrackInfoTask(Radio257832 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.trackInfoItem = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);    
  }
}
