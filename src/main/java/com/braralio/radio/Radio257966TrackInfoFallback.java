/*
 * Runnable that shows Radio257966's track-info dialog for an item when no looked-up track info
 * exists, using only its title and description. It runs the same steps in the same order as
 * Radio257966TrackInfoCallback given a null result, so a change to one usually belongs in the
 * other.
 */
package com.braralio.radio;

final class Radio257966TrackInfoFallback
  implements Runnable
{
  final Radio257966 activity;
  final AudioItem item;

  Radio257966TrackInfoFallback(Radio257966 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same display as the track-info callback, but with artist, album, year and shoutcast blanked
    // because no track info exists.
    this.activity.removeDialog(3);
    // Drops the activity's references to the pending request before the dialog opens.
    this.activity.pendingTrack = null;
    this.activity.trackInfoTask = null;
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    // showingTrackInfo must already be true here.
    this.activity.showDialog(2);
  }
}
