package com.braralio.radio;

final class Radio257815$17 implements Runnable {
  final Radio257815 radio;
  final AudioItem item;

  Radio257815$17( final Radio257815 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog( 3);
    Radio257815.resetTrackInfoState( radio);
    // Unlike the TrackInfo callback, the dialog is prepared before the fields are set. Every field
    // except title and description is blanked.
    Radio257815.prepareTrackInfoDialog( radio);
    radio.trackInfoTitle = this.item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = this.item.description;
    
    Radio257815.fillTrackInfoViews( radio);
    
    radio.showingTrackInfo = true;
    radio.showDialog( 2);
  }

}
