package com.braralio.radio;

/**
 * Runs when no track info exists: it clears artist, album and year like the null-info callback.
 */
final class Radio257814$17 implements Runnable {
  final /* synthetic */ Radio257814 this$0;
  final /* synthetic */ AudioItem val$item;

  Radio257814$17(Radio257814 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.pendingTrackInfoTask = null;
    this.this$0.pendingTrackInfoItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
