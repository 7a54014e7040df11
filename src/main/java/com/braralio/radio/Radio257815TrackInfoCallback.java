/*
 * Finishes a track-info lookup for one item on the activity and opens its info dialog. The fields
 * it writes are the ones that dialog displays; pendingInfoTask and trackInfoItem are cleared so
 * the activity no longer sees a lookup in progress.
 */
package com.braralio.radio;

final class Radio257815TrackInfoCallback implements TrackInfoCallback {
  final Radio257815 radio;
  final AudioItem item;

  Radio257815TrackInfoCallback( final Radio257815 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo( TrackInfo trackInfo) {
    // Dialog 3 is removed first. Title and description always come from the item; artist, album
    // and year come from the callback or are blanked.
    radio.removeDialog( 3);
    radio.pendingInfoTask = null;
    radio.trackInfoItem = null;
    
    radio.trackInfoTitle = this.item.title;
    
    // A null result blanks the three fields instead of skipping them, so an earlier track's values
    // never show.
    if( trackInfo == null) {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    } else {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    }
    
    // The shoutcast field is always cleared on this path.
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = this.item.description;
    
    radio.trackInfoScrollY = 0;
    
    // The scroll position is reset before the flag is set and dialog 2 is shown.
    radio.showingTrackInfo = true;
    radio.showDialog( 2);
  }

}
