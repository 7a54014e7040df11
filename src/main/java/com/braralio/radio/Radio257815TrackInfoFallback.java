/*
 * A Runnable finishing a track-info request with no details: it releases pendingInfoTask and
 * trackInfoItem, fills the fields from the item alone and swaps dialog 3 for dialog 2.
 */
package com.braralio.radio;

final class Radio257815TrackInfoFallback implements Runnable {
  final Radio257815 radio;
  final AudioItem item;

  Radio257815TrackInfoFallback( final Radio257815 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog( 3);
    radio.pendingInfoTask = null;
    radio.trackInfoItem = null;
    // Every field except title and description is blanked.
    radio.trackInfoTitle = this.item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = this.item.description;
    
    // The scroll position resets so the description opens at its top.
    radio.trackInfoScrollY = 0;
    
    radio.showingTrackInfo = true;
    radio.showDialog( 2);
  }

}
