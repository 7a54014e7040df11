package com.braralio.radio;

final class Radio257966$17
  implements Runnable
{
  final Radio257966 activity;
  final AudioItem item;

  Radio257966$17(Radio257966 paramRadio257966, AudioItem paramAudioItem)
  {
    this.activity = paramRadio257966;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Same display as the track-info callback, but with artist, album, year and shoutcast blanked
    // because no track info exists.
    this.activity.removeDialog(3);
    Radio257966.hideTrackInfoProgress(this.activity);
    Radio257966.resetTrackInfoViews(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Radio257966.updateTrackInfoViews(this.activity);
    this.activity.showingTrackInfo = true;
    // showingTrackInfo must already be true here.
    this.activity.showDialog(2);
  }
}
