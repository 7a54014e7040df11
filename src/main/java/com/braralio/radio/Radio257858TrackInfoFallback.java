/*
 * Runnable that shows dialog 2 for an AudioItem without any TrackInfo. It gives the same field
 * values as Radio257858TrackInfoCallback with null info: title and description come from the item,
 * and artist, album, year and Shoutcast text are blank.
 */
package com.braralio.radio;

final class Radio257858TrackInfoFallback implements Runnable {
   final Radio257858 radio;
   final AudioItem item;

   Radio257858TrackInfoFallback(Radio257858 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      this.radio.infoTask = null;
      this.radio.pendingInfoItem = null;
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.scrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
