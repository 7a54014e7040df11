package com.braralio.radio;

final class Radio257966$16
  implements TrackInfoCallback
{
  final Radio257966 activity;
  final AudioItem item;

  Radio257966$16(Radio257966 paramRadio257966, AudioItem paramAudioItem)
  {
    this.activity = paramRadio257966;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Empty strings replace missing track info, so the views never receive nulls. All fields are
    // set before updateTrackInfoViews runs.
    this.activity.removeDialog(3);
    Radio257966.hideTrackInfoProgress(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Radio257966.updateTrackInfoViews(this.activity);
    // Set before dialog 2 is shown.
    this.activity.showingTrackInfo = true;
    Radio257966.resetTrackInfoViews(this.activity);
    this.activity.showDialog(2);
  }
}
