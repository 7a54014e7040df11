/*
 * Applies a TrackInfo lookup for one AudioItem to Radio257858. It closes dialog 3, drops the
 * running task and pending item, copies the title, description and any artist, album and year into
 * the activity's trackInfo fields, then opens dialog 2.
 */
package com.braralio.radio;

final class Radio257858TrackInfoCallback implements TrackInfoCallback {
   final Radio257858 radio;
   final AudioItem item;

   Radio257858TrackInfoCallback(Radio257858 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is closed before dialog 2 is shown.
      this.radio.removeDialog(3);
      // Both references to this request are dropped once its answer arrives.
      this.radio.infoTask = null;
      this.radio.pendingInfoItem = null;
      this.radio.trackInfoTitle = this.item.title;
      // Without info, the fields are blanked so the dialog does not show the previous track's
      // artist, album or year.
      if(info != null) {
         this.radio.trackInfoArtist = info.artist;
         this.radio.trackInfoAlbum = info.album;
         this.radio.trackInfoYear = info.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      // Always cleared, since this path has no stream data.
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      // The scroll offset restarts at 0 for every track shown.
      this.radio.scrollY = 0;
      // Set before showDialog so the dialog is built as a track-info view.
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
