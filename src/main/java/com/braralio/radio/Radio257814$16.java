package com.braralio.radio;

/**
 * Fills the track-info fields for one item, then removes dialog 3 and shows dialog 2.
 */
final class Radio257814$16 implements TrackInfoCallback {
  final /* synthetic */ Radio257814 this$0;
  final /* synthetic */ AudioItem val$item;

  Radio257814$16(Radio257814 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.this$0.removeDialog(3);
    this.this$0.pendingTrackInfoTask = null;
    this.this$0.pendingTrackInfoItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    // Without info, artist, album and year become empty strings, so values from a previously shown
    // item are not kept.
    if (info != null)
    {
      this.this$0.trackInfoArtist = info.artist;
      this.this$0.trackInfoAlbum = info.album;
      this.this$0.trackInfoYear = info.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
